package com.evlelia.jishibang.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of an activity.
 */
public class SystemBarTintManager {
	private Activity mActivity;
	private boolean mStatusBarTintEnabled;

	public SystemBarTintManager(Activity activity) {
		mActivity = activity;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintEnabled = enabled;
	}

	public void setStatusBarTintResource(int colorResId) {
		if (mStatusBarTintEnabled && Build.VERSION.SDK_INT >= 21) {
			Window win = mActivity.getWindow();
			// a translucent status bar ignores the colour, so the bar is drawn by the window
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(mActivity.getResources().getColor(colorResId));
		}
	}
}
