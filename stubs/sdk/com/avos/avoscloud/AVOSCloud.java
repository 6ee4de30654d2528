// Stand-in for LeanCloud (com.avos.avoscloud) AVOSCloud: the in-process cloud needs no keys; starting it has nothing to do.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
	public static void initialize(Context context, String appId, String appKey) {
	}
}
