/*
 * Shows the search-entry screen. On view creation it sets action-bar style 10030, hides the bottom
 * radio group, sets top mode 1014 on the host activity and inflates the search layout. It raises
 * the soft keyboard when started, and Back, while visible, switches to the activity's stored back
 * fragment.
 */
package com.evlelia.jishibang.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.homelist.HomeListFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;

public class HomeOrDocumentSearchFragment extends BackHandledFragment implements CarSearchFragment {

	private MechanicalEngineerHelperActivity mContext;
	private String nextname = HomeListFragment.class.getName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// Bundle.getString returns null when the key is absent, so a bundle without
			// "first_fragment" replaces the default class name with null.
			nextname = args.getString("first_fragment");
		}
		
		mContext = (MechanicalEngineerHelperActivity) getActivity();
		setupActionBar();
		initRadioGroup();
		
		return inflater.inflate(R.layout.fragment_home_document_search, container, false);
	}
	
	@Override
	protected void onStartView() {
		mContext.showSoftInput();
		super.onStartView();
	}
	
	private void setupActionBar() {
		mContext.setActionBarStyle(10030);
	}
	
	private void initRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false);
		mContext.setTopRadioGroupModen(1014);
	}
	
	@Override
	public boolean onBackPressed() {
		if (isVisible()) {
			mContext.setTransactionFragment(mContext.mBackFragment); 
			return true;
		}
		return false;
	}
}
