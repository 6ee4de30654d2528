/*
 * Shows the question being posted, with its message and tag, and runs a timed push animation on a
 * round progress bar. A background thread counts mProgress up to mPushSize and posts a message to
 * mHandler on each step; the handler redraws the bar on the main thread and sets mFinish once the
 * count reaches the maximum. Both the back key and the back button go through doFinish, which
 * leaves only when mFinish is set, returning to the question list with a reload requested.
 * setQuestionMessage must be called before the view is created, because initView reads mQuestInfo.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.widget.RoundProgressBar;

import java.util.ArrayList;

public class PushQuestionFragment extends BackHandledFragment implements View.OnClickListener{
	private View mView;
	private MechanicalEngineerHelperActivity mContext;
	private Button mBackButton;
	private RoundProgressBar mRoundProgressBar;
	private ArrayList<String> mPushIdList;
	private TextView mQuestionText;
	private QuestionInfo mQuestInfo;
	private TextView mTagText;
	/**
	 * Number of push steps and the maximum of the progress bar; at 50 ms a step, 100 steps take
	 * about five seconds.
	 */
	private int mPushSize = 100;
	/**
	 * Written by the push thread and read by the main-thread handler and by onResume.
	 */
	private int mProgress = 0;
	/**
	 * Gates leaving the screen: doFinish does nothing until this is true.
	 */
	private boolean mFinish = false;
	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on each resume so that a push that completed earlier still lets the user
		// leave.
		if(mProgress == mPushSize){
			mFinish = true;
		}else{
			mFinish = false;
		}
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mView =  inflater.inflate(R.layout.push_question_fragment, container, false);
		mContext = (MechanicalEngineerHelperActivity)getActivity();
		mRoundProgressBar = (RoundProgressBar)mView.findViewById(R.id.roundProgressBar);		
		setupActionBar();
		initBottomRadioGroup();
		initView();
		mPushIdList = new ArrayList<String>();
		mPushIdList.add("8");
		mPushIdList.add("9");
		mPushIdList.add("14");
		mPushIdList.add("1");
		mPushIdList.add("2");
		mPushIdList.add("3");
		mPushIdList.add("4");
		mPushIdList.add("5");
		// A new push starts from 0, not from where an earlier one ended.
		mProgress = 0;
		mRoundProgressBar.setMax(mPushSize);
		mRoundProgressBar.setProgress(mProgress);
		// The push thread is started from the main-thread handler 200 ms after the view is built.
		mHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				startPush();				
			}
		}, 200);
		return mView;
	}	
	private void initView() {
		mBackButton = (Button)mView.findViewById(R.id.back_btn);
		mQuestionText = (TextView)mView.findViewById(R.id.answer_message);
		mQuestionText.setText(mQuestInfo.message);
		mTagText = (TextView)mView.findViewById(R.id.tag_text);
		mTagText.setText(mQuestInfo.tag);
		mBackButton.setOnClickListener(this);
	}
	private void setupActionBar() {
		mContext.setActionBarStyle(1005);
		mContext.setActionBarCustomTitle(R.string.question_and_answer);
	}
	private void initBottomRadioGroup() {
		mContext.setBottomRadioGroupVisible(this,false);
	}
	private final int UPDATA_PROGRESS = 0;
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATA_PROGRESS:
				mRoundProgressBar.setMax(mPushSize);
				mRoundProgressBar.setProgress(mProgress);
				if(mProgress == mPushSize){
					mFinish = true;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	private void startPush() {
		new Thread(){
			public void run() {
				// With the eight ids added in onCreateView the list is never empty, so the count
				// always runs.
				if(mPushIdList != null && mPushIdList.size() > 0){
					mProgress = 0;
					// The loop runs exactly mPushSize times and starts from 0, so mProgress ends
					// equal to mPushSize, which is the only value that sets mFinish.
					for(int i = 0;i < mPushSize;i++){
						mProgress ++;
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The thread only changes the counter; every change to the view goes
						// through the handler on the main thread.
						mHandler.sendEmptyMessage(UPDATA_PROGRESS);
					}
				}
				super.run();
			};
		}.start();
	}
	public void setQuestionMessage(QuestionInfo questInfo){
		mQuestInfo = questInfo;
	}
	@Override
	public boolean onBackPressed() {
		doFinish();
		return true;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			doFinish();
			break;
		}
	}
	private void doFinish() {
		// Resets the bar to 0 so that the fragment does not show a full bar when it is shown
		// again.
		if(mFinish){
			mRoundProgressBar.setProgress(0);
			QuestionAndAnswerFragment fragment = (QuestionAndAnswerFragment)mContext.mFragmentMapManager.getFragment(QuestionAndAnswerFragment.class);
			// Marks the list for a fresh server read and a scroll back to the top when it next
			// starts.
			fragment.setUpdateList();
			mContext.setTransactionFragment(fragment);
		}
	}
}
