/*
 * A change-password screen. The action bar's message button is labelled save and wired to this
 * fragment; its onClick runs registerByAsyncHttpClientPost only after a non-zero network check.
 * That method validates the two entries, posts the MD5 of the new password with the user's token,
 * and handles the JSON reply asynchronously. When the reply's successCount is 1, it toasts
 * success, clears both fields and returns to the previous screen.
 */
package com.evlelia.jishibang.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.Md5Util;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class UpdatePasswordFragment extends Fragment implements View.OnClickListener {
	private Context mContext;
	private MechanicalEngineerHelperActivity mActivity;
	
	private EditText mPasWordEdit;
	private EditText mRepeatEdit;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		mActivity = (MechanicalEngineerHelperActivity) getActivity();
		View view=inflater.inflate(R.layout.fragment_update_password, container, false);
		setupActionBar();
		initBottomRadioGroup();
		initView(view);
		return view;
	}

	private void initView(View view) {
		mPasWordEdit = (EditText) view.findViewById(R.id.et_new_password);
		mRepeatEdit = (EditText) view.findViewById(R.id.et_new_password_repeat);
	}

	private void registerByAsyncHttpClientPost() {
		String password = mPasWordEdit.getText().toString();
		String repeatPassword = mRepeatEdit.getText().toString();
		
		// The checks run in order: either field empty, then a mismatch, then the format test in
		// Utils.isRightPassWord. Only the first failing rule is toasted, and nothing is sent.
		if (password == null || password.length() <= 0
				|| repeatPassword == null || repeatPassword.length() <= 0) {
			Utils.toast(mContext, R.string.welcome_login_nopassword);
		} else if (!password.equals(repeatPassword)) {
			Utils.toast(mContext, R.string.welcome_login_password_notsame);
		} else if (!Utils.isRightPassWord(password) || !Utils.isRightPassWord(repeatPassword)) {
			Utils.toast(mContext, R.string.welcome_login_errpassword);
		} else {
			UserInfo userInfo = UserInfo.getInstance(mContext);
			
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "jsb.api.updatePassword");
			// The stored token is sent under the key sessionKey.
			paramMap.put("sessionKey", userInfo.token);
			// Only the hash is sent. Both fields are equal at this point, so hashing
			// repeatPassword gives the same result as hashing password. getBytes uses the platform
			// default charset, so non-ASCII characters are hashed in that encoding.
			paramMap.put("password", Md5Util.makeMd5Sum(repeatPassword.getBytes()));

			AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// A body rejected by HttpUtils.allowClient gives the fail toast. An accepted
					// body with any successCount other than 1 shows nothing and stays on the
					// screen, and a parse error is only printed.
					if (HttpUtils.allowClient(responseBody)) {
						String json = new String(responseBody);
						try {
							JSONObject obj = new JSONObject(json);
							int resultCode = obj.getInt("successCount");
							if (resultCode == 1) {
								Utils.toast(mContext,
										R.string.fragment_settings_update_passsword_success);
								// The fields are cleared before leaving, so the typed password
								// does not remain in the views.
								mPasWordEdit.setText(null);
								mRepeatEdit.setText(null);
								mActivity.onBackPressed();
							} 
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Utils.toast(mContext, R.string.fragment_settings_update_passsword_fail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// Transport failures are only logged; the user sees no message.
					Log.e("test","onFailure:"+error.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			
				

			};

			HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
		}

	}
	
	private void setupActionBar() {
		mActivity.setActionBarStyle(1006);
		mActivity.setActionBarCustomTitle(R.string.fragment_settings_update_password);
		mActivity.setActionBarMessageText(R.string.fragment_settings_save);
		mActivity.setActionBarMessageListener(this);
	}
	
	private void initBottomRadioGroup() {
		mActivity.setBottomRadioGroupVisible(this, false);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_msgbtn: {
			// A zero result from the network check skips the request without any message.
			if(HttpUtils.checkNetworkInfo(mContext) != 0){
				registerByAsyncHttpClientPost();			
			} 
		}
			break;

		default:
			break;
		}
	}
}
