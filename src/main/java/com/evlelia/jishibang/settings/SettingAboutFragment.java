/*
 * Shows the about screen. It inflates the about layout, switches the host activity's action bar
 * and radio groups to the about mode, and writes a version line once the view exists. In debug
 * builds the logo gets a tap counter that opens the debug screen. onCreateView must run before
 * onViewCreated, because onViewCreated reads the activity cached in onCreateView.
 */
package com.evlelia.jishibang.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.DebugFragment;
import com.evlelia.jishibang.utils.Utils;

public class SettingAboutFragment extends BackHandledFragment {
	
	private MechanicalEngineerHelperActivity mContext;
	private View mView;
	private ImageView mIcon ;
	
	@Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
		
		mContext = (MechanicalEngineerHelperActivity)getActivity();	
		mView = inflater.inflate(R.layout.settings_about_fragment, container, false);
		
		// The logo listener is attached only in debug builds, so in release builds tapping the
		// logo does nothing.
		if(Utils.DEBUG){
			mIcon = (ImageView) mView.findViewById(R.id.iv_logo);
			mIcon.setOnClickListener(new DebugListener());
		}
		
		setupActionBar();		
		initRadioGroup();
		
		return mView;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		TextView mTextView = (TextView) view.findViewById(R.id.about_version_textview);
        // The text is the localized label, a colon, then the app version from Utils, with no space
        // between them.
        mTextView.setText(mContext.getResources().getString(R.string.fragment_about_version) + ":"+ Utils.getAppVersion(mContext));
        super.onViewCreated(view, savedInstanceState);
    }
	
	private void setupActionBar() {
		mContext.setActionBarStyle(1005);
		mContext.setActionBarCustomTitle(R.string.fragment_settings_about_title);
	}
	
	private void initRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false);
		mContext.setTopRadioGroupModen(1014);
	}	

	@Override
	public boolean onBackPressed() {
		return false;
	}

	public void onClick(View v) {
		switch(v.getId()){
			default:
				break;
		}		
	}

	// Three quick taps on the logo open the debug screen
	private class DebugListener implements View.OnClickListener{
		
		private static final int START_DEBUG = 0x00;
		/**
		 * Window in milliseconds; each tap before the third pushes the reset back by this amount.
		 * Example: taps at 0, 300 and 600 ms reach a count of 3, while a gap of more than 400 ms
		 * lets mClick zero the count first.
		 */
		private int mDelayTime = 400;
		private int mTim = 0;
		
		@Override
		public void onClick(View v) {
			mTim++;
			if(mTim < 3){
				// Removing the pending reset before posting it again keeps only one reset queued,
				// timed from the latest tap.
				mHandler.removeCallbacks(mClick);
				mHandler.postDelayed(mClick, mDelayTime);
			}else{
				mHandler.sendEmptyMessage(START_DEBUG);
			}
		}
		
		private Handler mHandler = new Handler(){			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case START_DEBUG:
					mContext.setTransactionFragment(DebugFragment.class);
					// Zeroing the count here lets a later triple tap open the debug screen again.
					mTim = 0;
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}			
		};
		
		Runnable mClick = new Runnable() {
			@Override
			public void run() {
				mTim = 0;
			}
		};
	}
}
