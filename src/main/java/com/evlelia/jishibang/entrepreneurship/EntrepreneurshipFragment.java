/*
 * Shows a four-page swipeable screen whose pages are kept in step with a radio group of tab
 * buttons. onCreateView takes the hosting activity, sets its action bar and bottom radio group,
 * then links the two widgets. Checking a button moves the pager, and selecting a page checks the
 * button at the same child index. A back press while the fragment is visible sends the activity to
 * its home fragment.
 */
package com.evlelia.jishibang.entrepreneurship;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;

public class EntrepreneurshipFragment extends BackHandledFragment{
	private MechanicalEngineerHelperActivity mContext;
	private RadioGroup mRadioGroup;
	private ViewPager mViewPager;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.enrepreneurship_frament,container,false);
		// Must be set before setupActionBar and initBottomRadioGroup, which both call into the
		// activity.
		mContext = (MechanicalEngineerHelperActivity) getActivity();
		setupActionBar();
		initBottomRadioGroup();
		init(view);
		return view;
	}

	/**
	 * 初始化
	 * @param view
	 */
	private void init(View view) {
		mRadioGroup = (RadioGroup) view.findViewById(R.id.enrepreneurshipRg);
		mRadioGroup.setOnCheckedChangeListener(occl);
		mViewPager = (ViewPager) view.findViewById(R.id.enrepreneurship_view_pager);
		// The adapter is attached before the first check, so the listener's setCurrentItem(0) has
		// pages to move to.
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setOnPageChangeListener(opcl);
		// Checking the first button fires occl, which selects page 0, and the resulting
		// onPageSelected re-checks the same button. RadioGroup ignores a check of the id that is
		// already checked, so the two listeners do not loop.
		mRadioGroup.check(mRadioGroup.getChildAt(0).getId());
	}

	private void setupActionBar(){
		mContext.setActionBarStyle(1004);
		mContext.setActionBarCustomTitle(R.string.fragment_entrepreneurship_title);
	}

	private void initBottomRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, true);
	}
	@Override
	public boolean onBackPressed() {
		boolean isBack = false;
		// Only a visible fragment consumes the back press; returning false lets the activity
		// handle it.
		if(isVisible()){
			mContext.setTopRadioGroupModen(1014);
			mContext.setHomeFragment();
			isBack = true;
		}
		return isBack;
	}
	private RadioGroup.OnCheckedChangeListener occl=new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.produce_btn:
					mViewPager.setCurrentItem(0);
					break;
				case R.id.security_btn:
					mViewPager.setCurrentItem(1);
					break;
				case R.id.progress_btn:
					mViewPager.setCurrentItem(2);
					break;
				case R.id.requirement_btn:
					mViewPager.setCurrentItem(3);
					break;
			}
		}
	};
	private ViewPager.OnPageChangeListener opcl=new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// The page index is used as a child index, so the radio buttons must stay in the same
			// order as the layouts in resource.
			mRadioGroup.check(mRadioGroup.getChildAt(position).getId());
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
	/**
	 * This order fixes pages 0 to 3 and must match the button ids in occl; its length is also
	 * getCount.
	 */
	int[] resource = {R.layout.enrepreneurship_frament_produce,R.layout.enrepreneurship_frament_security,R.layout.enrepreneurship_frament_progress,R.layout.enrepreneurship_frament_requirement};
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return resource.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View rootView = View.inflate(mContext, resource[position], null);
			container.addView(rootView);
			return rootView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};
}
