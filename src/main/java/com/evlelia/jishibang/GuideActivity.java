/*
 * Shows the guide layout, and its start button takes the user to the home screen. The click stores
 * false under first_pref, sets the home activity as the default push target, saves the current
 * installation in the background and asks the client manager for the IM client of the stored user
 * id. It then starts the home activity and finishes itself.
 */
package com.evlelia.jishibang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;

/**
 * 首次启动的导航界面，只显示一次
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		findViewById(R.id.guide_start_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_start_btn:
			Utils.setBooleanSharedPreferences(this, "first_pref", false);
			gotoHomeActivity();
			break;
		}
	}

	/**
	 * 前往主界面
	 */
	private void gotoHomeActivity() {

		// 设置默认打开的 Activity
		PushService.setDefaultPushCallback(this, MechanicalEngineerHelperActivity.class);

		// The save runs in the background and the activity does not wait for its result.
		AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException e) {
				AVInstallation.getCurrentInstallation().getInstallationId();
			}
		});

		UserInfo userInfo = UserInfo.getInstance(this);
		// The client request is asynchronous, so the home activity may start before it completes.
		AVIClientManager.getInstance().getClient(userInfo.userId, new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVIMException e) {
			}
		});

		Intent intent = new Intent();
		intent.setClass(this, MechanicalEngineerHelperActivity.class);
		startActivity(intent);
		// Finishing removes the guide from the task, so Back from the home screen does not return
		// here.
		this.finish();
	}
}
