// Stand-in for ShareSDK (cn.sharesdk.framework) ShareSDK: a sharing service with no platforms set up; starting it has nothing to do.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
