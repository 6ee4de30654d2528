/*
 * A feedback screen. It inflates the suggestion layout, labels the action bar's message button
 * with the commit text and takes that button's clicks. A click calls doSave, which returns to the
 * previous screen through the activity's onBackPressed, and then shows a short fixed toast; the
 * layout's contents are not read.
 */
package com.evlelia.jishibang.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;

public class UserFeedBackFragment extends Fragment implements View.OnClickListener{
	
	private MechanicalEngineerHelperActivity mActivity;	
	private Context mContext;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		View view=inflater.inflate(R.layout.fragment_suggest, container, false);
		mActivity = (MechanicalEngineerHelperActivity) getActivity();
		
		setupActionBar();	
		initBottomRadioGroup();
		return view;
	}
	
	private void doSave() {
		
		mActivity.onBackPressed();
	}
	
	private void setupActionBar() {
		mActivity.setActionBarStyle(1006);
		mActivity.setActionBarCustomTitle(R.string.fragment_settings_message_feedback);
		mActivity.setActionBarMessageText(R.string.fragment_settings_commit);
		mActivity.setActionBarMessageListener(this);
	}
	
	private void initBottomRadioGroup() {
		mActivity.setBottomRadioGroupVisible(this, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_msgbtn: {
			doSave();
			// The toast is made after navigating back but still shows, because it uses the
			// activity context rather than this fragment's view.
			Toast.makeText(mContext, "suggest commit", Toast.LENGTH_SHORT).show();
		}			
			break;
		default:
			break;
		}
	}


}
