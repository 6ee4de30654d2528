/*
 * Runs the registration screen: it reads a phone number, a verification code and the password
 * twice, asks the server for a code, and posts the registration. Both requests go through
 * HttpUtils.asyncHttpClientPost as a parameter map whose "method" entry picks the server action,
 * and the response handlers turn error codes into toasts. A successful registration fills and
 * saves the UserInfo singleton, then a message to mHandler tells the activity to switch to
 * RegisterUserInfoFragment. onCreateView must set mContext before setupActionBar runs, and the
 * TimeButton countdown is saved on pause and resumed on resume.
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
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.TimeButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class RegisterFragment extends Fragment implements View.OnClickListener{


	/**
	 * Message code sent to mHandler once registration succeeds; handleMessage matches it to switch
	 * fragments.
	 */
	private static final int MAG_GOTO_USERINFO = 1;
	private Button mRegisterbtn;
	private TimeButton mTimeButton;
	private EditText mPhoneEdit;
	private EditText mVerifyEdit;
	private EditText mPasWordEdit;
	private EditText mRepeatEdit;
	private String mPhoneNum;
	private String mPassWrod;
	private String mRepeatPassWrod;
	private String mVerify;
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view to
		// container itself.
		mView=inflater.inflate(R.layout.register_fragment, container,false);
		// The cast fixes the host to RegisterOrLoginActivity; setupActionBar and the click
		// handlers use this reference, so it has to be set before either runs.
		mContext=(RegisterOrLoginActivity)getActivity();
		findView();
		setupActionBar();
		return mView;
	}

	private void findView() {
		mRegisterbtn=(Button)mView.findViewById(R.id.register_btn);
		mRegisterbtn.setOnClickListener(this);
		mTimeButton=(TimeButton)mView.findViewById(R.id.register_yzm_btn);
		mTimeButton.setOnClickListener(this);
		mPhoneEdit=(EditText)mView.findViewById(R.id.login_phone_edit);
		mVerifyEdit=(EditText)mView.findViewById(R.id.register_yzm_edit);
		mPasWordEdit=(EditText)mView.findViewById(R.id.register_mima_edit);
		mRepeatEdit=(EditText)mView.findViewById(R.id.register_confirm_mima_edit);
	}
	@Override
	public void onPause() {
		// Saving the countdown state here and calling goonstart in onResume work as a pair,
		// letting the verification-code countdown carry on across a pause.
		mTimeButton.doSave();
		super.onPause();
	}

	@Override
	public void onResume() {
		mTimeButton.goonstart();
		super.onResume();
	}

	private RegisterOrLoginActivity mContext;

	private void setupActionBar() {
		ActionBar actionBar=mContext.getActionBar();
		actionBar.show();
		// Passing only DISPLAY_SHOW_CUSTOM clears every other display flag, so only the custom
		// view set at the end is shown; the three calls below keep home, up and title off.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The throwaway RelativeLayout lets the inflater resolve the layout parameters from XML,
		// while attachToRoot false keeps the view unattached for setCustomView.
		View actionBarView=inflater.inflate(R.layout.action_bar_back_title_mag_view,new RelativeLayout(mContext), false);
		TextView mTitletext=(TextView)actionBarView.findViewById(R.id.action_bar_title_text);
		mTitletext.setText(R.string.welcome_register);
		ImageButton back=(ImageButton)actionBarView.findViewById(R.id.action_bar_back);
		Button mMessageButton=(Button)actionBarView.findViewById(R.id.action_bar_msgbtn);
		mMessageButton.setText(R.string.fragment_settings_commit);
		// The shared action-bar layout carries a message button; this screen hides it and wires
		// only the back button.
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
			// Both network-bound actions run only when checkNetworkInfo returns non-zero; on 0 the
			// click does nothing here.
			if(HttpUtils.checkNetworkInfo(mContext)!=0) {
				sendVerifyNum();
			}
			break;
		case R.id.register_btn:
			if(HttpUtils.checkNetworkInfo(mContext)!=0) {
				registerByAsyncHttpClientPost();
			}

			break;
		default:
			break;
		}
	}

	private void sendVerifyNum() {
		// Emptiness is checked before format, so an empty field gets the no-phone message rather
		// than the bad-format one.
		mPhoneNum=mPhoneEdit.getText().toString();
		if(mPhoneNum==null||mPhoneNum.length()<=0) {
			Utils.toast(mContext, R.string.welcome_login_nophone);
			return;
		}

		if(!Utils.isMobileNO(mPhoneNum)) {
			Utils.toast(mContext, R.string.welcome_login_errphone);
			return;
		}

		Map<String, String> paramMap=new HashMap<String, String>();

		paramMap.put("method", "jsb.api.registGetMessageCode");
		paramMap.put("mobile", mPhoneNum);
		AsyncHttpResponseHandler responseHandler=new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The countdown starts on every server answer and on every failure, but not when
				// local validation returns early above.
				mTimeButton.startTimer();
				if(HttpUtils.allowClient(responseBody)) {
					Utils.toast(mContext, R.string.welcome_login_send_successful);
				}else {
					ArrayList<Integer> lis=HttpUtils.getErrorCount(responseBody);
					// Error code 101 in the list gets its own message; any other code list falls
					// back to the generic send-failure toast.
					if(lis.contains(101)) {
						Utils.toast(mContext, R.string.welcome_login_usedphone);
					}else {
						Utils.toast(mContext, R.string.welcome_login_sendfailure);
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mTimeButton.startTimer();
				Utils.toast(mContext, R.string.welcome_login_sendfailure);
			}
		};

		HttpUtils.asyncHttpClientPost(paramMap,responseHandler);
	}

	private void registerByAsyncHttpClientPost() {

		mPhoneNum=mPhoneEdit.getText().toString();
		mVerify=mVerifyEdit.getText().toString();
		mPassWrod=mPasWordEdit.getText().toString();
		mRepeatPassWrod=mRepeatEdit.getText().toString();




		// All emptiness checks run before any format check, and the first problem found decides
		// the single toast shown; for example, an empty code together with mismatched passwords
		// shows only the no-code message.
		if(mPhoneNum==null||mPhoneNum.length()<=0) {
			Utils.toast(mContext, R.string.welcome_login_nophone);
			return;
		}
		if(mVerify==null||mVerify.length()<=0) {
			Utils.toast(mContext, R.string.welcome_login_noverify);
			return;
		}
		if(mPassWrod==null||mPassWrod.length()<=0||mRepeatPassWrod==null||mRepeatPassWrod.length()<=0) {
			Utils.toast(mContext, R.string.welcome_login_nopassword);
			return;
		}
		if(!mPassWrod.equals(mRepeatPassWrod)) {
			Utils.toast(mContext, R.string.welcome_login_password_notsame);
			return;
		}


		if(!Utils.isMobileNO(mPhoneNum)) {
			Utils.toast(mContext, R.string.welcome_login_errphone);
			return;
		}

		if(!Utils.isRightVerifyID(mVerify)) {
			Utils.toast(mContext, R.string.welcome_login_errnoverify);
			return;
		}
		if(!Utils.isRightPassWord(mPassWrod)||!Utils.isRightPassWord(mRepeatPassWrod)) {
			Utils.toast(mContext, R.string.welcome_login_errpassword);
			return;
		}

		Map<String, String> paramMap=new HashMap<String, String>();
		paramMap.put("method", "jsb.api.regist");
		paramMap.put("mobile", mPhoneNum);
		// Only an MD5 digest of the password, taken from getBytes in the platform default charset,
		// goes to the server; the verification code is sent as typed.
		paramMap.put("password", Md5Util.makeMd5Sum(mPassWrod.getBytes()));
		paramMap.put("codeValue", mVerify);
		AsyncHttpResponseHandler responseHandler=new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(HttpUtils.allowClient(responseBody)) {
					// On success the response body fills the UserInfo singleton, upDataUserInfo
					// saves it, and only then is the fragment switch queued, so the next screen
					// sees the new user.
					UserInfo info=UserInfo.getInstance(mContext);
					info.readBaseUserInfo(responseBody);
					info.upDataUserInfo();
					mHandler.sendEmptyMessage(MAG_GOTO_USERINFO);
				}else {
					ArrayList<Integer> lis=HttpUtils.getErrorCount(responseBody);
					
					// Codes 101 and 105 each map to a toast; other error codes in the list show no
					// message.
					if(lis.contains(101)) {
						Utils.toast(mContext, R.string.welcome_login_usedphone);
					}else if(lis.contains(105)) {
						Utils.toast(mContext, R.string.register_fault_verify);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Utils.toast(mContext, R.string.register_failure);
			}
		};

		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
	/**
	 * The no-argument constructor binds this Handler to the Looper of the thread that creates the
	 * fragment, so the switch to RegisterUserInfoFragment runs there rather than on whichever
	 * thread calls the response handler.
	 */
	private Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MAG_GOTO_USERINFO:
				mContext.setTransactionFragment(RegisterUserInfoFragment.class);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

}
