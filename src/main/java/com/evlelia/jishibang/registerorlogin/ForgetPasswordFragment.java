/*
 * Runs the first step of password recovery. The user enters a phone number and asks for an SMS
 * code, which is a POST with method findPwdGetMessageCode. The user then types the code, and the
 * submit button validates both values locally and passes them in a Bundle to NewPasswordFragment
 * through the host activity. The host must be a RegisterOrLoginActivity, because onCreateView
 * casts getActivity to that type. The TimeButton's state is saved in onPause and continued in
 * onResume.
 */
package com.evlelia.jishibang.registerorlogin;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.TimeButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 发送验证码页面
 * 
 * 
 */
public class ForgetPasswordFragment extends Fragment implements View.OnClickListener {

	private EditText mPhoneEdit;
	private EditText mVerifyEdit;

	/**
	 * Both sendVerifyNum and checkInput set this field. Submit reads the phone field again, so the
	 * number passed on may differ from the one the code was sent to.
	 */
	private String mPhoneNum;// 用户输入手机号
	private String mVerify;// 用户输入验证码

	private RegisterOrLoginActivity mContext;

	private TimeButton mVerifybtn;
	private Button mButton;


	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// This must be assigned before setupActionBar, which reads the action bar through this
		// field.
		mContext = (RegisterOrLoginActivity) getActivity();
		
		setupActionBar();
		
		View view = inflater.inflate(R.layout.forget_password_fragment,
				container, false);

		mVerifybtn = (TimeButton) view.findViewById(R.id.register_yzm_btn);
		mButton = (Button)view.findViewById(R.id.register_btn);
		mPhoneEdit = (EditText) view.findViewById(R.id.login_phone_edit);
		mVerifyEdit = (EditText) view.findViewById(R.id.register_yzm_edit);
		
		mButton.setOnClickListener(this);
		mVerifybtn.setOnClickListener(this);
				
		return view;

	}

	@Override
	public void onPause(){
		//如果发送了验证码再退出
		mVerifybtn.doSave();
		super.onPause();
	}
	
	@Override
	public void onResume(){
		mVerifybtn.goonstart();
		super.onResume();
	}
	
	/**
	 * 设置页面的FragmentActionBar
	 */
	private void setupActionBar() {
		ActionBar actionBar = mContext.getActionBar();
		actionBar.show();
		// Passing DISPLAY_SHOW_CUSTOM alone clears the other display flags, so only the custom
		// view is shown. The calls that follow also turn off home, up and title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The temporary RelativeLayout parent lets the inflater build layout params for the root
		// without attaching it, because attach is false.
		View actionBarView = inflater.inflate(
				R.layout.action_bar_back_title_mag_view,new RelativeLayout(mContext), false);
		
		((TextView) actionBarView
				.findViewById(R.id.action_bar_title_text)).setText(R.string.register_forget);
		
		ImageButton back = (ImageButton) actionBarView
				.findViewById(R.id.action_bar_back);
		
		Button mMessageButton = (Button) actionBarView
				.findViewById(R.id.action_bar_msgbtn);
		
		mMessageButton.setText(R.string.fragment_settings_commit);
		// The commit button is hidden. Only the back button gets a listener, and it is routed to
		// this fragment's onClick.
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
		case R.id.register_yzm_btn:
			// When checkNetworkInfo returns 0, no code request is sent.
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {
				sendVerifyNum();
			}
			break;

		case R.id.register_btn:
			if (checkInput()) {
				Bundle b = new Bundle();
				b.putString("phone_num", mPhoneNum);
				b.putString("verify_id", mVerify);
				// The keys "phone_num" and "verify_id" must match the ones NewPasswordFragment
				// reads in onCreateView.
				mContext.setTransactionFragment(NewPasswordFragment.class,b);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * 发送验证码到指定的手机
	 */
	private void sendVerifyNum() {

		mPhoneNum = mPhoneEdit.getText().toString();
		// An empty number stops here with a toast. Only a number that passes isMobileNO is sent.
		if (mPhoneNum == null || mPhoneNum.length() <= 0) {
			Utils.toast(mContext, R.string.welcome_login_nophone);
			return;
		} else {
			if (!Utils.isMobileNO(mPhoneNum)) {
				Utils.toast(mContext, R.string.welcome_login_errphone);
				return;
			}
		}

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.findPwdGetMessageCode");
		paramMap.put("mobile", mPhoneNum);

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				// startTimer is called in both the success and the failure callback, whatever the
				// server answered.
				mVerifybtn.startTimer();

				Log.e("test", new String(responseBody));

				// allowClient decides from the body whether the request was accepted. Otherwise
				// the error code list is checked: code 101 gives the used-phone message, and any
				// other code gives the generic send failure.
				if (HttpUtils.allowClient(responseBody)) {
					Utils.toast(mContext,R.string.welcome_login_send_successful);
				} else {
					ArrayList<Integer> lis = HttpUtils
							.getErrorCount(responseBody);
					if (lis.contains(101))
						Utils.toast(mContext,R.string.welcome_login_usedphone);
					else	
						Utils.toast(mContext,R.string.welcome_login_sendfailure);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				mVerifybtn.startTimer();
				Utils.toast(mContext,R.string.welcome_login_sendfailure);
			}

		};

		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}

	/**
	 * 验证手机号和验证码的合理性
	 */
	private boolean checkInput() {
		// Checks run in this order: empty phone, empty code, phone format, code format. The first
		// failure shows a toast and the method returns false.
		boolean result = false;
		mPhoneNum = mPhoneEdit.getText().toString();
		mVerify = mVerifyEdit.getText().toString();

		if (mPhoneNum == null || mPhoneNum.length() <= 0) {
			Utils.toast(mContext, R.string.welcome_login_nophone);
		} else if (mVerify == null || mVerify.length() <= 0) {
			Utils.toast(mContext, R.string.welcome_login_noverify);
		} else if (!Utils.isMobileNO(mPhoneNum)) {
			Utils.toast(mContext, R.string.welcome_login_errphone);
		} else if (!Utils.isRightVerifyID(mVerify)) {
			Utils.toast(mContext, R.string.welcome_login_errnoverify);
		} else
			result = true;

		return result;
	}

}
