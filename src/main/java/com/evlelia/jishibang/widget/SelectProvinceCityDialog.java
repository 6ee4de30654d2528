/*
 * Lets the user pick a province and a city on two linked wheels, with names read from a "citys"
 * table through DBHelper. The province list loads once when the dialog is created. Each time the
 * province wheel settles, the cities are re-queried and the city wheel is reset to its middle
 * item. A shared flag defers this work while a wheel is being dragged. The buttons only forward
 * clicks to caller-supplied listeners, which read the result through getSelected.
 */
package com.evlelia.jishibang.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evlelia.jishibang.R;
import com.evlelia.jishibang.sqlite.DBHelper;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class SelectProvinceCityDialog extends Dialog implements View.OnClickListener, DialogInterface {
	private WheelView mProvinceWheel;
	private WheelView mCityWheel;
	private WheelView mDistrictWheel;
	
	private Button mCancel;
	private Button mEnter;
	
	/**
	 * mProvinces is filled once in findView, while mCity is replaced by every updateCities call;
	 * the wheel listeners index straight into them.
	 */
	private String[] mProvinces;
	private String[] mCity;
	
	private OnDialogClickListener mCancelListener;
	private OnDialogClickListener mEnterListener;
	
	private String mProvinceSelected;
	/**
	 * Stays null until the first city list loads; getSelected then falls back to the province
	 * alone.
	 */
	private String mCitySelected;
	private Context mContext;
	/**
	 * One flag shared by both wheels: while either is dragged, change events are ignored and the
	 * scroll-finished callback does the update once, avoiding a database query per step.
	 */
	private boolean mScrolling = false;
	
	private boolean mShowDistrict = false;
	
	public SelectProvinceCityDialog(Context context, boolean showDistrict) {
		super(context, R.style.GlobalDialog);
		mContext = context;
		mShowDistrict = showDistrict;
	}
	
	/**
	 * Passes the button id as which; the dialog does not dismiss itself, so the listeners must do
	 * that.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.cancel_button:
			if(null != mCancelListener) {
				mCancelListener.onClick(this, R.id.cancel_button);
			}
			break;
			
		case R.id.enter_button:
			if(null != mEnterListener) {
				mEnterListener.onClick(this, R.id.enter_button);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Callback for the cancel and enter buttons
	 */
	public interface OnDialogClickListener extends DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.select_province_city_dialog_layout);
		// Must run after setContentView, since every view it looks up belongs to that layout.
		findView();
	}

	/**
	 * Initializes the wheels and buttons
	 */
	private void findView() {
		mProvinceWheel = (WheelView) findViewById(R.id.province_wheel);
		mCityWheel = (WheelView) findViewById(R.id.city_wheel);
		mDistrictWheel = (WheelView) findViewById(R.id.district_wheel);
		// The district wheel is only shown or hidden; no adapter is set on it here.
		mDistrictWheel.setVisibility(mShowDistrict ? View.VISIBLE : View.GONE);
		
		mCancel = (Button) findViewById(R.id.cancel_button);
		mEnter = (Button) findViewById(R.id.enter_button);
		
		mCancel.setOnClickListener(this);
		mEnter.setOnClickListener(this);
		
		// Precondition: the citys table must exist and have rows, because a null result makes the
		// next line throw.
		mProvinces = getProvinceList();
		// The visible item count equals the province count, so the wheel is sized to the whole
		// list.
		mProvinceWheel.setVisibleItems(mProvinces.length);
		mProvinceWheel.setViewAdapter(new CountryAdapter(mContext, mProvinces));
		
		mProvinceWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!mScrolling) {
					mProvinceSelected = mProvinces[mProvinceWheel.getCurrentItem()];
					updateCities(mCityWheel, mProvinceSelected);
				}
			}
		});

		mProvinceWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				mScrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				mScrolling = false;
				mProvinceSelected = mProvinces[mProvinceWheel.getCurrentItem()];
				updateCities(mCityWheel, mProvinceSelected);
			}
		});

		mCityWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!mScrolling) {
					mCitySelected = mCity[wheel.getCurrentItem()];
				}
			}
		});

		mCityWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				mScrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				mScrolling = false;
				mCitySelected = mCity[wheel.getCurrentItem()];
			}
		});

		// Starts on the second province, so at least two are required. The selection is set
		// directly so getSelected has a province before any wheel event.
		mProvinceWheel.setCurrentItem(1);
		mProvinceSelected = mProvinces[1];
		
	}

	/**
	 * Sets listeners
	 */
	public void setCancelListener(OnDialogClickListener listener) {
		this.mCancelListener = listener;
	}
	
	public void setEnterListener(OnDialogClickListener listener) {
		this.mEnterListener = listener;
	}

	/**
	 * Updates city wheel
	 */
	private void updateCities(WheelView city, String province) {
		mCity = getCitys(province);
		CountryAdapter adapter = new CountryAdapter(mContext, mCity);
		city.setViewAdapter(adapter);
		city.setCurrentItem(mCity.length/2);
		mCitySelected = mCity[city.getCurrentItem()];
	}

	/**
	 * Returns selected string
	 */
	public String getSelected() {
		if(mCitySelected != null && mCitySelected.length() > 0) {
			if(mCitySelected.equals(mProvinceSelected)) {
				return mProvinceSelected;
			}
			return mProvinceSelected + " - " + mCitySelected;
		}
		return mProvinceSelected;
	}
	
	/**
	 * Serves item text from the given array into the country_name view of country_layout; the item
	 * count is the array length.
	 */
	private class CountryAdapter extends AbstractWheelTextAdapter {
		// Item names
		private String countries[];

		protected CountryAdapter(Context context, String[] item) {
			super(context, R.layout.country_layout, 0);
			setItemTextResource(R.id.country_name);
			countries = item;
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return countries.length;
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return countries[index];
		}
	}
	
	/**
	 * Reads province_name from each row of citys in cursor order and closes the connection on both
	 * return paths. Returns null when the table is missing or empty.
	 */
	private String[] getProvinceList(){
		@SuppressWarnings("static-access")
		DBHelper dbHelper = DBHelper.getInstance(mContext).open();
		if(dbHelper.tabbleIsExist("citys")){
			ArrayList<String> provinceCodeList = new ArrayList<String>();
			String[] columns = {"province_name"};
			Cursor mCursor = dbHelper.findList(true, "citys", columns, null, null, null, null, null, null);
			while(mCursor.moveToNext()){
				String temp = mCursor.getString(mCursor.getColumnIndexOrThrow("province_name"));
				provinceCodeList.add(temp);
			}
			mCursor.close();
			if(provinceCodeList != null && provinceCodeList.size() > 0){
				DBHelper.getInstance(mContext).closeConnection();
				return provinceCodeList.toArray(new String[provinceCodeList.size()]);
			}
		}
		DBHelper.getInstance(mContext).closeConnection();
		return null;
	}
	
	/**
	 * The province name is bound as a query argument rather than spliced into the SQL. Repeated
	 * city names are dropped, keeping first-seen order.
	 */
	private String[] getCitys(String provinceName){
		@SuppressWarnings("static-access")
		DBHelper dbHelper = DBHelper.getInstance(mContext).open();
		if(dbHelper.tabbleIsExist("citys")){
			ArrayList<String> cityCodeList = new ArrayList<String>();
			String[] columns = {"city_name"};
			String[] provinceCode = {provinceName};
			Cursor mCursor = dbHelper.findList(true, "citys", columns, "province_name=?", provinceCode, null, null, null, null);
			while(mCursor.moveToNext()){
				String temp = mCursor.getString(mCursor.getColumnIndexOrThrow("city_name"));
				if(!cityCodeList.contains(temp)){
					cityCodeList.add(temp);
				}
			}
			mCursor.close();
			if(cityCodeList != null && cityCodeList.size() > 0){
				DBHelper.getInstance(mContext).closeConnection();
				return cityCodeList.toArray(new String[cityCodeList.size()]);
			}
		}
		DBHelper.getInstance(mContext).closeConnection();
		return null;
	}
	
}
