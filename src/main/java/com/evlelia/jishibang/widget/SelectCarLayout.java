/*
 * Shows a three-level car choice (brand, series, type) as three tappable rows, each opening a
 * selection fragment on the host activity in the matching mode. Each level is a String array whose
 * element [1] is displayed. Choosing a level clears the levels below it, and the series and type
 * rows refuse to open until the level above is set. One shared instance is built lazily from the
 * activity given to the first getInstance call.
 */
package com.evlelia.jishibang.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.Utils;

public class SelectCarLayout extends RelativeLayout implements View.OnClickListener {
	private static class Hodler {
		/**
		 * Initialised only when INSTANCE is first read, which happens inside getInstance after
		 * mContext is set, so the constructor receives that activity.
		 */
		private static final SelectCarLayout INSTANCE = new SelectCarLayout(mContext);
	}

	/**
	 * Static and overwritten by both the constructor and getInstance, so resources, keyboard
	 * hiding and fragment switches use the most recently supplied activity.
	 */
	private static MechanicalEngineerHelperActivity mContext;

	/**
	 * Null means the level is unselected; a non-null array needs at least two elements because
	 * element [1] is displayed.
	 */
	private String[] mCarBrand = null;
	private String[] mCarFamily = null;
	private String[] mCarType = null;
	
	private TextView mBrandText;
	private TextView mFamilyText;
	private TextView mCarTypeText;

	public SelectCarLayout(Context context) {
		super(context);
		// Throws ClassCastException for any context that is not a
		// MechanicalEngineerHelperActivity.
		mContext = (MechanicalEngineerHelperActivity)context;
        LayoutInflater.from(context).inflate(R.layout.select_car_layout, this);
        
        RelativeLayout brandlayout = (RelativeLayout)this.findViewById(R.id.attention_brand_layout);
        RelativeLayout serieslayout = (RelativeLayout)this.findViewById(R.id.attention_series_layout);
        RelativeLayout typelayout = (RelativeLayout)this.findViewById(R.id.attention_type_layout);
        mBrandText = (TextView)findViewById(R.id.attention_brand_text);
        mFamilyText = (TextView)findViewById(R.id.attention_series_text);
        mCarTypeText = (TextView)findViewById(R.id.attention_type_text);
        
        brandlayout.setOnClickListener(this);
        serieslayout.setOnClickListener(this);
        typelayout.setOnClickListener(this);
	}
	
	public static final SelectCarLayout getInstance(Context context) {
		mContext = (MechanicalEngineerHelperActivity)context;
		return Hodler.INSTANCE;
	}
	
	/**
	 * Writes the stored names back into the fields before each layout request; colours are
	 * untouched and null levels keep their current text.
	 */
	@Override
	public void requestLayout() {
		if (mCarBrand != null) {
			mBrandText.setText(mCarBrand[1]);
		}
		if (mCarFamily != null) {
			mFamilyText.setText(mCarFamily[1]);
		}
		if (mCarType != null) {
			mCarTypeText.setText(mCarType[1]);
		}

		super.requestLayout();
	}
	
	private void setCarTextStatus(TextView textView, String content, boolean selected) {
		if(selected) {
			textView.setTextColor(mContext.getResources().getColor(android.R.color.black));
		} else {
			textView.setTextColor(mContext.getResources().getColor(R.color.setting_text_approve));
		}
		
		textView.setText(content);
	}

	public void setCarBrand(String [] name) {
		mCarBrand = name;
		mCarFamily = null;
		mCarType = null;
		// A null array or one shorter than two elements throws here, after the selection fields
		// have already been changed.
		setCarTextStatus(mBrandText, mCarBrand[1], true);
		setCarTextStatus(mFamilyText, mContext.getResources().getString(R.string.care_series), false);
		setCarTextStatus(mCarTypeText, mContext.getResources().getString(R.string.care_type), false);
	}

	public void setCarFamily(String [] name) {
		mCarFamily = name;
		mCarType = null;
		setCarTextStatus(mFamilyText, mCarFamily[1], true);
		setCarTextStatus(mCarTypeText, mContext.getResources().getString(R.string.care_type), false);
	}

	public void setCarType(String [] name) {
		mCarType = name;
		setCarTextStatus(mCarTypeText, mCarType[1], true);
	}
	
	public String [] getCarBrand() {
		return mCarBrand;
	}

	public String [] getCarFamily() {
		return mCarFamily;
	}

	public String [] getCarType() {
		return mCarType;
	}
	/**
	 * After this only the brand row can open the picker, since the other rows check for a selected
	 * parent.
	 */
	public void setLayoutReset() {
		mCarBrand = null;
		mCarFamily = null;
		mCarType = null;
		setCarTextStatus(mBrandText, mContext.getResources().getString(R.string.care_brand), false);
		setCarTextStatus(mFamilyText, mContext.getResources().getString(R.string.care_series), false);
		setCarTextStatus(mCarTypeText, mContext.getResources().getString(R.string.care_type), false);
	}

	@Override
	public void onClick(View v) {
		// The same SelectCarFragment instance is reused for all three rows; only its mode changes
		// before the switch.
		SelectCarFragment selectCarFragment = (SelectCarFragment) mContext.mFragmentMapManager.getFragment(SelectCarFragment.class);
		Utils.collapseSoftInputMethod(mContext);
		switch (v.getId()) {
		case R.id.attention_brand_layout:
			selectCarFragment.setModen(SelectCarFragment.SELECT_MODEN_BRAND);
			mContext.setTransactionFragment(selectCarFragment);
			break;
			
		case R.id.attention_series_layout:
			if (mCarBrand != null) {
				selectCarFragment.setModen(SelectCarFragment.SELECT_MODEN_FAMILY);
				mContext.setTransactionFragment(selectCarFragment);
			} else {
				Utils.toast(mContext, "请先选择品牌！");
			}
			break;
			
		case R.id.attention_type_layout:
			// Checking only the family is enough, because setting a brand always clears the
			// family.
			if (mCarFamily != null) {
				selectCarFragment.setModen(SelectCarFragment.SELECT_MODEN_TYPE);
				mContext.setTransactionFragment(selectCarFragment);
			} else {
				Utils.toast(mContext, "请先选择品牌及车系！");
			}
			break;
			
		default:
			break;
		}
	}
};
