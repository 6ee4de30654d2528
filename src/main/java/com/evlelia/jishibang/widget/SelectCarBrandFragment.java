/*
 * Lets the user pick a car brand from an alphabetical list and passes the choice to the
 * attention-car fragment. onCreateView inflates the layout, builds a CarListAdapter from the brand
 * map held by the CarInfo instance, and adjusts the host activity's action bar and bottom bar.
 * onViewCreated then attaches the adapter and the two listeners. When CarInfo reports that it has
 * finished, the adapter receives the fresh brand map and the list redraws.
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
import com.evlelia.jishibang.attention.AttentionCarFragment;
import com.evlelia.jishibang.utils.CarInfo;
import com.evlelia.jishibang.utils.CarListAdapter;

public class SelectCarBrandFragment extends Fragment {
	private View mView;
	private MechanicalEngineerHelperActivity mContext;
	private CustomFastIndexBar mIndexBar;
	private ListView mListView;
	private CarListAdapter mCarBrandAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_attention_brand, container,
				false);
		mIndexBar = (CustomFastIndexBar) mView.findViewById(R.id.fib);
		mListView = (ListView) mView.findViewById(R.id.lv_cars_type);
		mContext = (MechanicalEngineerHelperActivity) getActivity();

		CarInfo car = CarInfo.getInstance(mContext);
		// The callback refreshes from info whether or not Success is true, replacing the adapter's
		// map and redrawing the list.
		car.setOnFinishCallBack(new CarInfo.onFinishCallBack() {

			@Override
			public void doFinish(CarInfo info, boolean Success) {
				mCarBrandAdapter.setCarBranMap(info.getcarBrandMap());
				mCarBrandAdapter.notifyDataSetChanged();
			}
		});

		mCarBrandAdapter = new CarListAdapter(mContext, car.getcarBrandMap(),
				1030);

		setupActionBar();
		initBottomRadioGroup();
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListView.setAdapter(mCarBrandAdapter);
		mIndexBar.setOnCharSelectedListener(ocsl);
		mListView.setOnItemClickListener(oicl);
		super.onViewCreated(view, savedInstanceState);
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
		// Scans from the top for the first row whose first string starts with c; for example, with
		// rows starting A, B, B, choosing B jumps to row 1. If nothing matches, the list does not
		// move.
		public void onCharSelected(char c) {
			for (int i = 0; i < mCarBrandAdapter.getCount(); i++) {
				if (mCarBrandAdapter.getMapItem(i)[0].charAt(0) == c) {
					mListView.setSelection(i);
					break;
				}
			}
		}
	};

	/**
	 * 适配器列表--OnItemClick
	 */
	private AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CarListAdapter adapter = (CarListAdapter) parent.getAdapter();
			String[] value = adapter.getMapItem(position);
			// Finds the existing AttentionCarFragment by class name in the activity's fragment
			// map, adds the chosen brand to it, then goes back to that screen.
			AttentionCarFragment mFragment = (AttentionCarFragment) mContext.mFragmentMapManager
					.getFragment(AttentionCarFragment.class.getName());
			mFragment.addBrand(value);
			mContext.onBackPressed();
		}
	};
}
