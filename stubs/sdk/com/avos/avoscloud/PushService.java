// Stand-in for LeanCloud (com.avos.avoscloud) PushService: keeps the activity that a push notification opens.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

public class PushService {
	static Class<? extends Activity> defaultPushCallback;

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		defaultPushCallback = cls;
	}
}
