package com.evlelia.jishibang;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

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
			// 前往主界面，和启动界面相同
			WelcomeMainActivity.gotoHomeActivity(this);
			break;
		}
	}
}
