/*
 * Shows one step of a brand, family and type car picker, and the mode set through setModen decides
 * which step. Each onResume rebuilds the list from CarInfo for that mode. Clicking a row stores it
 * in the shared SelectCarLayout instance and goes back. The family and type lists are keyed by
 * element 1 of the brand or family already stored in SelectCarLayout, so the steps must run in
 * that order.
 */
package com.evlelia.jishibang.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlelia.jishibang.CustomFastIndexBar;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.CarInfo;
import com.evlelia.jishibang.utils.CarListAdapter;

public class SelectCarFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String SELECT_MODEN = "select_moden";
	public static final int SELECT_MODEN_BRAND = 0;
	public static final int SELECT_MODEN_FAMILY = 1;
	public static final int SELECT_MODEN_TYPE = 2;

	/**
	 * -1 matches no mode; setModen must be called before onResume, or initList creates no adapter.
	 */
	public int mSelectModen = -1;
	private View mView;
	private MechanicalEngineerHelperActivity mContext;
	private CustomFastIndexBar mIndexBar;
	private ListView mListView;
	private CarListAdapter mAdapter;
	private SelectCarLayout mSelectlayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_attention_brand, container,
				false);
		mIndexBar = (CustomFastIndexBar) mView.findViewById(R.id.fib);
		mContext = (MechanicalEngineerHelperActivity) getActivity();
		mSelectlayout = SelectCarLayout.getInstance(mContext);

		setupActionBar();
		initBottomRadioGroup();
		return mView;
	}

	@Override
	public void onResume() {
		// Rebuilding on every resume picks up a changed mode and a newly stored brand or family.
		initList();
		super.onResume();
	}

	public void setModen(int moden) {
		mSelectModen = moden;
	}

	private void initList() {
		CarInfo carInfo = CarInfo.getInstance(mContext);
		switch (mSelectModen) {
		case SELECT_MODEN_BRAND:
			// Only brand mode uses the index bar; the other modes hide it.
			mIndexBar.setVisibility(View.VISIBLE);
			mIndexBar.setOnCharSelectedListener(ocsl);

			// The adapter's third argument is the same number as the current mode constant.
			mAdapter = new CarListAdapter(mContext, carInfo.getcarBrandMap(),
					0);
			break;
		case SELECT_MODEN_FAMILY:
			mIndexBar.setVisibility(View.GONE);

			mAdapter = new CarListAdapter(mContext,
					carInfo.getcarFamilyMap(mSelectlayout.getCarBrand()[1]),
					1);
			break;
		case SELECT_MODEN_TYPE:
			mIndexBar.setVisibility(View.GONE);

			mAdapter = new CarListAdapter(mContext,
					carInfo.getCarTypeMap(mSelectlayout.getCarFamily()[1]),
					2);
			break;
		default:
			break;
		}

		// The ListView's adapter and click listener are set again on each call, so the list shows
		// the adapter just built for the current mode.
		mListView = (ListView) mView.findViewById(R.id.lv_cars_type);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mAdapter.notifyDataSetChanged();
	}

	private void setupActionBar() {
		mContext.setActionBarStyle(1005);
		mContext.setActionBarCustomTitle(R.string.fragment_attention_brand);
	}

	private void initBottomRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false);
	}

	/**
	 * 快速检索栏--onCharSelected
	 */
	private CustomFastIndexBar.OnCharSelectedListener ocsl = new CustomFastIndexBar.OnCharSelectedListener() {
		public void onCharSelected(char c) {
			// Same first-letter scan as the brand picker: the first row whose first string starts
			// with c is selected, and no match leaves the list where it is.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mAdapter.getMapItem(i)[0].charAt(0) == c) {
					mListView.setSelection(i);
					break;
				}
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CarListAdapter adapter = (CarListAdapter) parent.getAdapter();
		String[] value = adapter.getMapItem(position);
		// Stores the chosen row in the slot for the current mode, then returns to the previous
		// screen; for any other mode nothing is stored, but it still goes back.
		switch (mSelectModen) {
		case SELECT_MODEN_BRAND:
			mSelectlayout.setCarBrand(value);
			break;
		case SELECT_MODEN_FAMILY:
			mSelectlayout.setCarFamily(value);
			break;
		case SELECT_MODEN_TYPE:
			mSelectlayout.setCarType(value);
			break;
		}
		mContext.onBackPressed();
	}
}
