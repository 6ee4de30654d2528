/*
 * Tests the start from WelcomeMainActivity: the first start with the guide and database install,
 * later starts that refresh the user and keep or replace the car database, forced and accepted
 * updates, and starts that carry on when the network or server fails. One server serves the whole
 * class. Before each test the app state is reset and the newest version is set to 1.0 unforced,
 * which the update tests raise. Activities are advanced by taking the intent each one starts and
 * building the next from it, and the database version is read straight from the file at
 * Utils.DATABASE_PATH.
 */
package com.evlelia.jishibang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RadioButton;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evlelia.jishibang.homelist.HomeListFragment;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;

import jsbserver.JsbServer;

/** The start, from the launcher to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	/**
	 * Shared by every test; the network-failure test replaces it, and its finally block leaves a
	 * running server here for the later tests and for stopServer.
	 */
	private static JsbServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshApp() throws Exception {
		TestServer.freshApp();
		// Newest 1.0 unforced makes checkVersion answer level 0 for app version 1.0, as the server
		// test checks; the update tests raise it to 1.1.
		server.setNewestVersion("1.0", false);
	}

	private static Intent waitForStarted(final Activity activity, final Class<?> cls) throws Exception {
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Peeking leaves the intent queued; the condition holds only once the head of the
				// queue is the wanted class, so a different activity at the head keeps it false
				// until the 20 s timeout.
				Intent next = shadowOf(activity).peekNextStartedActivity();
				return next != null && cls.getName().equals(next.getComponent().getClassName());
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	private static int localDatabaseVersion() {
		File file = new File(Utils.DATABASE_PATH);
		// -1 tells a missing file apart from a database whose version is 0.
		if (!file.exists()) {
			return -1;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int version = db.getVersion();
		db.close();
		return version;
	}

	private static void writeLocalDatabase(int version) {
		new File(Utils.DATABASE_PATH).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Utils.DATABASE_PATH), null);
		// Creates only the five tables named, each with id and name columns, then sets the version
		// the start will compare against.
		for (String table : new String[] { "carBrand", "carFamily", "carType", "carPart", "hotCarBrand" }) {
			db.execSQL("CREATE TABLE " + table + " (id integer, name text)");
		}
		db.setVersion(version);
		db.close();
	}

	@Test
	public void firstStartInstallsTheDatabaseAndShowsTheGuideThenHome() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomeMainActivity.class).setup().get();
		Intent guide = waitForStarted(welcome, GuideActivity.class);
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The first start is expected to install a database of version 2.
				return localDatabaseVersion() == 2;
			}
		});

		Activity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		guideActivity.findViewById(R.id.guide_start_btn).performClick();
		Intent home = waitForStarted(guideActivity, MechanicalEngineerHelperActivity.class);
		// Read with default true, so the check fails if the click did not store false.
		assertFalse(Utils.getBooleanSharedPreferences(guideActivity, "first_pref", true));

		MechanicalEngineerHelperActivity main = Robolectric.buildActivity(MechanicalEngineerHelperActivity.class, home)
				.setup().get();
		TestServer.idleFor(300);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_container) instanceof HomeListFragment);
		assertTrue(((RadioButton) main.findViewById(R.id.know_btn)).isChecked());
	}

	@Test
	public void laterStartRefreshesTheUserAndKeepsANewerDatabase() throws Exception {
		// Marks the guide as already seen, so the welcome screen should go straight to home.
		Utils.setBooleanSharedPreferences(RuntimeEnvironment.getApplication(), "first_pref", false);
		writeLocalDatabase(5);
		UserInfo user = TestServer.loginAs("13800000001", "abc123");
		user.userName = "旧名字";
		// The stored name is changed locally; the assertion below expects it replaced by the name
		// the server holds for this account, which shows the user was fetched again.
		user.upDataUserInfo();

		Activity welcome = Robolectric.buildActivity(WelcomeMainActivity.class).setup().get();
		waitForStarted(welcome, MechanicalEngineerHelperActivity.class);
		assertEquals("老张", UserInfo.getInstance(welcome).userName);
		// Gives a download time to run before checking that version 5, above 2, was kept.
		TestServer.idleFor(500);
		assertEquals(5, localDatabaseVersion());
	}

	@Test
	public void olderDatabaseIsReplaced() throws Exception {
		Utils.setBooleanSharedPreferences(RuntimeEnvironment.getApplication(), "first_pref", false);
		writeLocalDatabase(1);
		Activity welcome = Robolectric.buildActivity(WelcomeMainActivity.class).setup().get();
		waitForStarted(welcome, MechanicalEngineerHelperActivity.class);
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return localDatabaseVersion() == 2;
			}
		});
	}

	private static AlertDialog waitForDialog() throws Exception {
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void forcedUpdateRefusedEndsTheApp() throws Exception {
		server.setNewestVersion("1.1", true);
		Activity welcome = Robolectric.buildActivity(WelcomeMainActivity.class).setup().get();
		// The negative button refuses the forced update; the welcome activity must finish and
		// start nothing.
		waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestServer.idleFor(100);
		assertTrue(welcome.isFinishing());
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void acceptedUpdateDownloadsTheApkAndAsksToInstallIt() throws Exception {
		server.setNewestVersion("1.1", false);
		final Activity welcome = Robolectric.buildActivity(WelcomeMainActivity.class).setup().get();
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(welcome).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void startGoesOnToTheHomeScreenWhenTheNetworkFails() throws Exception {
		Utils.setBooleanSharedPreferences(RuntimeEnvironment.getApplication(), "first_pref", false);
		writeLocalDatabase(5);
		// no network: the version check is skipped
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// With no active network the welcome screen skips the version check; the saved info is put
		// back once home starts.
		shadowOf(network).setActiveNetworkInfo(null);
		Activity welcome = Robolectric.buildActivity(WelcomeMainActivity.class).setup().get();
		waitForStarted(welcome, MechanicalEngineerHelperActivity.class);
		shadowOf(network).setActiveNetworkInfo(connected);

		// the server goes away while the update dialog shows
		try {
			// the APK download fails: the update was not forced, so the start goes on
			server.setNewestVersion("1.1", false);
			welcome = Robolectric.buildActivity(WelcomeMainActivity.class).setup().get();
			AlertDialog update = waitForDialog();
			// Stopped while the dialog shows, so accepting it makes the APK download fail.
			server.stop();
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitForStarted(welcome, MechanicalEngineerHelperActivity.class);

			// the logged-in user's info cannot be fetched: home with the user kept
			server = TestServer.start();
			server.setNewestVersion("1.1", false);
			TestServer.loginAs("13800000001", "abc123");
			welcome = Robolectric.buildActivity(WelcomeMainActivity.class).setup().get();
			TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != update);
			// Stopping the server before refusing the update makes the following user info fetch
			// fail; home must still start with the logged-in name kept.
			server.stop();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitForStarted(welcome, MechanicalEngineerHelperActivity.class);
			assertEquals("老张", UserInfo.getInstance(welcome).userName);
		} finally {
			// Leaves a running server in the shared field whichever way the test ends, for the
			// later tests and stopServer.
			server.stop();
			server = TestServer.start();
		}
	}
}
