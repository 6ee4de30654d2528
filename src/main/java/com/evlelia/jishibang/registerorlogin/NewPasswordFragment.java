/*
 * Final step of password recovery. It reads the phone number and code from the arguments that
 * ForgetPasswordFragment passed, then checks the two password fields. It posts
 * jsb.api.resetPassword with the phone, the MD5 of the new password and the code. Success and most
 * failures go through MyHandler: success collapses the keyboard and shows the home fragment, while
 * failure shows a toast and goes back. Error 105 is handled directly in the callback.
 */
package com.evlelia.jishibang.registerorlogin;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.RegisterOrLoginActivity;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.Md5Util;
import com.evlelia.jishibang.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 子登录页面重设密码
 * 
 * 
 */
public class NewPasswordFragment extends Fragment implements View.OnClickListener {

	private EditText mPasWordEdit;
	private EditText mRepeatEdit;

	/**
	 * These stay null when there are no arguments, and are then placed into the request as they
	 * are.
	 */
	private String mPhoneNum = null; // 电话号码
	private String mVerify = null;// 验证ID
	private String mPassWrod;
	private String mRepeatPassWrod;

	private RegisterOrLoginActivity mContext;
	/**
	 * These values are compared only inside this class's handler, so they are independent of
	 * LoginFragment's MSG_GOTO_HOME value of 0.
	 */
	private static final int MSG_GOTO_HOME = 1;
	private static final int MSG_FAILURE = 2;
	private Button mButton;


	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContext = (RegisterOrLoginActivity) getActivity();
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPhoneNum = bundle.getString("phone_num");
			mVerify = bundle.getString("verify_id");
		}
		
		setupActionBar();
		View view = inflater.inflate(R.layout.new_passwrd_fragment, container,
				false);

		mPasWordEdit = (EditText) view.findViewById(R.id.register_mima_edit);
		mRepeatEdit = (EditText) view
				.findViewById(R.id.register_confirm_mima_edit);
		mButton = (Button) view.findViewById(R.id.register_btn);
		mButton.setOnClickListener(this);
		return view;
	}

	/**
	 * 设置页面的FragmentActionBar
	 */
	private void setupActionBar() {
		ActionBar actionBar = mContext.getActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarView = inflater.inflate(
				R.layout.action_bar_back_title_mag_view,new RelativeLayout(mContext), false);
		
		((TextView) actionBarView
				.findViewById(R.id.action_bar_title_text)).setText(R.string.register_new_password);
		
		ImageButton back = (ImageButton) actionBarView
				.findViewById(R.id.action_bar_back);
		
		Button mMessageButton = (Button) actionBarView
				.findViewById(R.id.action_bar_msgbtn);
		
		mMessageButton.setText(R.string.fragment_settings_commit);
		mMessageButton.setVisibility(View.GONE);
		back.setOnClickListener(this);
		
		actionBar.setCustomView(actionBarView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_back:
			mContext.onBackPressed();
			break;
		case R.id.register_btn:
			// When checkNetworkInfo returns 0, nothing is validated or sent.
			if (HttpUtils.checkNetworkInfo(mContext) != 0)
				resetPasswordByAsyncHttpClientPost();
			break;

		default:
			break;
		}
	}

	private class MyHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GOTO_HOME:
				// The keyboard is collapsed before the activity switches to the home fragment.
				Utils.collapseSoftInputMethod(mContext);
				mContext.setHomeFragment();
				break;
			case MSG_FAILURE:
				Utils.toast(mContext, R.string.reset_password_failure);
				// After the failure toast, the activity's onBackPressed leaves this page.
				mContext.onBackPressed();
				break;
			}
			super.handleMessage(msg);
		}
	}

	// 消息机制
	private MyHandler mHandler = new MyHandler();

	/**
	 * 校验输入的新密码并异步提交重设密码请求
	 */
	private void resetPasswordByAsyncHttpClientPost() {

		mPassWrod = mPasWordEdit.getText().toString();
		mRepeatPassWrod = mRepeatEdit.getText().toString();

		// Checks run in this order: either field empty, then the two fields differ, then password
		// format. The first failure shows a toast and returns before any request is built.
		if (mPassWrod == null || mPassWrod.length() <= 0
				|| mRepeatPassWrod == null || mRepeatPassWrod.length() <= 0) {
			Utils.toast(mContext, R.string.welcome_login_nopassword);
			return;
		} else {
			if (!mPassWrod.equals(mRepeatPassWrod)) {
				Utils.toast(mContext, R.string.welcome_login_password_notsame);
				return;
			}
			if (!Utils.isRightPassWord(mPassWrod)
					|| !Utils.isRightPassWord(mRepeatPassWrod)) {
				Utils.toast(mContext, R.string.welcome_login_errpassword);
				return;
			}
		}

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.resetPassword");
		paramMap.put("mobile", mPhoneNum);
		// The password is hashed with the same MD5 of bytes that LoginFragment sends at login.
		paramMap.put("password", Md5Util.makeMd5Sum(mPassWrod.getBytes()));
		paramMap.put("codeValue", mVerify);

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (HttpUtils.allowClient(responseBody)) {
					mHandler.sendEmptyMessage(MSG_GOTO_HOME);
				} else {
					ArrayList<Integer> lis=HttpUtils.getErrorCount(responseBody);
					// Code 105 gets its own register_fault_verify toast and goes back right away.
					// It skips MSG_FAILURE and the reset-failure message.
					if(lis.contains(105)){
						Utils.toast(mContext, R.string.register_fault_verify);
						mContext.onBackPressed();
					}else
						mHandler.sendEmptyMessage(MSG_FAILURE);
				}				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				// A transport failure takes the same path as a rejection the server did not
				// explain.
				mHandler.sendEmptyMessage(MSG_FAILURE);
			}

		};

		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);

	}
}
