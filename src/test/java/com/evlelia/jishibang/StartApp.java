/*
 * Drives the app from its launcher activity to the home screen against the replacement server. It
 * prints each activity as it is created and each fragment the home screen holds, then saves a
 * drawing of the home window to target/home.png. Each screen gets about ten seconds to start the
 * next activity. A screen that starts none but has the guide's start button gets that button
 * clicked and is polled again; any other such screen ends the run with an AssertionError.
 */
package com.evlelia.jishibang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jsbserver.JsbServer;

/**
 * The README's start command (not one of the tests): starts the replacement server, starts the
 * launcher activity as Android does, follows each activity it starts until the home screen shows,
 * prints each activity and fragment passed, and saves a picture of the screen as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		JsbServer server = TestServer.start();
		TestServer.freshApp();
		// Registered before the launcher is built, so the first activity is printed too.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { System.out.println("activity: " + a.getClass().getName()); }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			public void onActivityDestroyed(Activity a) { }
		});
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class named by the launch intent is loaded by reflection; asSubclass throws
		// ClassCastException if it is not an Activity, and setup runs it through create, start and
		// resume.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		while (!(activity instanceof MechanicalEngineerHelperActivity)) {
			Intent next = null;
			// Each idleFor(20) call takes about one 20 ms pass, so 500 passes wait roughly ten
			// seconds; getNextStartedActivity removes the intent it returns.
			for (int i = 0; i < 500 && next == null; i++) {
				TestServer.idleFor(20);
				next = shadowOf(activity).getNextStartedActivity();
			}
			if (next == null) {
				View start = activity.findViewById(R.id.guide_start_btn);
				if (start == null) {
					throw new AssertionError("no next screen after " + activity.getClass().getName());
				}
				start.performClick();
				// Polls the same activity again, so the screen the click starts is picked up by
				// the wait above.
				continue;
			}
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		TestServer.idleFor(2000);
		for (Fragment f : ((MechanicalEngineerHelperActivity) activity).getSupportFragmentManager().getFragments()) {
			if (f != null) {
				System.out.println("fragment: " + f.getClass().getName());
			}
		}
		View root = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has zero width or height, so the window must have
		// been laid out by setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/home.png");
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("screen saved: " + out.getAbsolutePath());
		server.stop();
	}
}
