// Stand-in for LeanCloud (com.avos.avoscloud) AVOSCloud: keeps the application context and keys of the in-process cloud.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
	static Context applicationContext;
	static String applicationId;
	static String clientKey;

	public static void initialize(Context context, String appId, String appKey) {
		applicationContext = context.getApplicationContext();
		applicationId = appId;
		clientKey = appKey;
	}
}
