/*
 * Handles sign-in. The phone number and password are validated, then a POST with method
 * jsb.api.login is sent, carrying the MD5 of the password's bytes. On an accepted reply, user info
 * is stored and MSG_GOTO_HOME is posted; the handler then opens the IM client for the user id and
 * starts the home activity. onLoginClick also routes to register, forgot password, or browsing
 * without login. Touching either input moves the logo margins through showInPut, and onPause
 * clears both fields.
 */
package com.evlelia.jishibang.registerorlogin;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.RegisterOrLoginActivity;
import com.evlelia.jishibang.homelist.HomeListFragment;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.Md5Util;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 子登录页面主页
 * 
 * 
 */
public class LoginFragment extends Fragment implements View.OnTouchListener,View.OnLayoutChangeListener {

	private ProgressDialog mDialog;// 等待登录加载栏
	private EditText mPhoneEdit;// 手机输入框
	private EditText mPaswdEdit;// 密码输入框

	private ImageView mLogoImg;// logoview

	private String mPassWord;// 用户输入密码
	private String mUserPhone;// 用户输入手机号

	private RegisterOrLoginActivity mContext;
	InputMethodManager mInputMethodManager;
	private View mView; 

	
	private static final int MSG_GOTO_HOME = 0;
	/**
	 * The jump home goes through this handler's message queue instead of running directly inside
	 * the HTTP response callback.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_GOTO_HOME:
				
				// The login reply stored UserInfo just before this message was sent, so userId
				// here is the freshly signed-in one.
				UserInfo userInfo = UserInfo.getInstance(mContext);
				//登录即时通讯账号
				AVIClientManager.getInstance().getClient(userInfo.userId,new AVIMClientCallback() {
					@Override
					public void done(AVIMClient avimClient, AVIMException e) {}
				});
				
				// The home activity starts right after getClient is called, without waiting for
				// its done callback.
				mContext.startHomeActivity();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.login_fragment, container,
				false);
		mContext = (RegisterOrLoginActivity) getActivity();
		mInputMethodManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		findview();
		
		setupActionBar();

		return mView;
	}

	/**
	 * 设置页面的FragmentActionBar
	 */
	private void setupActionBar() {

		ActionBar actionBar = mContext.getActionBar();
		// The login page hides the action bar. ForgetPasswordFragment and NewPasswordFragment call
		// show() again in their own setup.
		actionBar.hide();
		
	}

	/**
	 * 获取view控件
	 */
	private void findview() {
		mPhoneEdit = (EditText) mView.findViewById(R.id.login_phone_edit);
		mPaswdEdit = (EditText) mView.findViewById(R.id.login_pwd_edit);
		mLogoImg = (ImageView) mView.findViewById(R.id.logo_img);
	}

	/**
	 * 页面中断时清除用户输入的手机号和密码
	 */
	@Override
	public void onPause() {
		// Because the fields are cleared here, returning to this page always starts with both
		// fields empty.
		mPhoneEdit.setText("");
		mPaswdEdit.setText("");
		super.onPause();
	}

	@Override
	public void onResume(){	
		// The touch listeners are attached on resume, so they are in place from the first time the
		// page is shown.
		mView.addOnLayoutChangeListener(this);
		mPhoneEdit.setOnTouchListener(this);
		mPaswdEdit.setOnTouchListener(this);
		super.onResume();
	}
	
	/**
	 * 控件点事件
	 * 
	 * @param v
	 */
	public void onLoginClick(View v) {

		switch (v.getId()) {
		case R.id.register_btn:
			mContext.setTransactionFragment(RegisterFragment.class);
			break;
		case R.id.login_btn:
			// The network check runs first. Because && short-circuits, checkInput and its toasts
			// run only when a network is available.
			if (HttpUtils.checkNetworkInfo(mContext) != 0 && checkInput()) {
				loginByAsyncHttpClientPost(mUserPhone, mPassWord);
			}
			break;
		case R.id.forget_btn:
			mContext.setTransactionFragment(ForgetPasswordFragment.class);
			break;
		case R.id.look_around_btn:
			// This opens home with the HomeListFragment class name and skips login entirely.
			mContext.startHomeActivity(HomeListFragment.class.getName());
			break;
		}
	}


	/**
	 * 做简单的判断
	 */
	private boolean checkInput() {
		boolean result = false;
		
		mUserPhone = mPhoneEdit.getText().toString();
		mPassWord = mPaswdEdit.getText().toString();

		// Checks run in this order: empty phone, empty password, phone format, password format.
		// Only the first failing check shows a toast.
		if (mUserPhone.length() <= 0)
			Utils.toast(mContext, R.string.welcome_login_nophone);
		else if (mPassWord.length() <= 0)
			Utils.toast(mContext, R.string.welcome_login_nopassword);
		else if (!Utils.isMobileNO(mUserPhone))
			Utils.toast(mContext, R.string.welcome_login_errphone);
		else if (!Utils.isRightPassWord(mPassWord))
			Utils.toast(mContext, R.string.welcome_login_errpassword);
		else
			result = true;

		return result;
	}

	/**
	 * 网络异步登录方法
	 * 
	 * @param userName
	 *            用户名
	 * @param userPass
	 *            用户输入的密码，发送前做MD5处理
	 * 
	 */
	public void loginByAsyncHttpClientPost(String userName, String userPass) {

		// 准备加载Dialog
		mDialog = ProgressDialog.show(mContext, "", "登录中...", false);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.login");
		paramMap.put("mobile", userName);
		// Only the MD5 digest of the password is sent. getBytes() uses the platform's default
		// charset.
		paramMap.put("password", Md5Util.makeMd5Sum(userPass.getBytes()));

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				// User info is read from the body and saved before the home message is posted, so
				// the handler sees the new userId.
				if (HttpUtils.allowClient(responseBody)) {
					UserInfo userInfo = UserInfo.getInstance(mContext);
					userInfo.readBaseUserInfo(responseBody);
					userInfo.upDataUserInfo();
				
					// 用户登陆统计代码
					if(!Utils.DEBUG)
						MobclickAgent.onProfileSignIn(userInfo.userId);
					mhandler.sendEmptyMessage(MSG_GOTO_HOME);

				} else {
					ArrayList<Integer> lis=HttpUtils.getErrorCount(responseBody);
					// Error code 102 shows the login-failure message. Any other rejection shows
					// the generic connection-failed toast.
					if(lis.contains(102))
						Utils.toast(mContext, R.string.welcome_login_failure);
					else
						Utils.toast(mContext, "连接失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Utils.toast(mContext, "连接失败");
			}

			@Override
			public void onFinish() {

				// onFinish follows both success and failure, so the dialog is closed and the
				// stored phone and password are cleared in either case.
				mDialog.dismiss();// 取消等待化动画
				mUserPhone = null;
				mPassWord = null;
				super.onFinish();
			}

		};

		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);

	}
	
	/**
	 * 设置LOGO的Margin值
	 */
	public void showInPut(boolean show) {	
		// Nothing changes while the fragment is not visible. show=true uses the
		// Login_input_margin_* dimensions and false uses Login_margin_*. Each dimension is cast to
		// int, which drops any fraction.
		if(isVisible()){
			
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, (int) mContext.getResources().getDimension(show?R.dimen.Login_input_margin_top:R.dimen.Login_margin_top), 0, 
					(int) mContext.getResources().getDimension(show?R.dimen.Login_input_margin_bottom:R.dimen.Login_margin_bottom));
			
			lp.gravity=Gravity.CENTER_HORIZONTAL;
			mLogoImg.setLayoutParams(lp);
			
		}	
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId()==R.id.login_phone_edit||v.getId()==R.id.login_pwd_edit)
			if(event.getAction()==MotionEvent.ACTION_UP)
				showInPut(true);
		// Returning false lets the EditText still handle the touch itself.
		return false;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
	}

}
