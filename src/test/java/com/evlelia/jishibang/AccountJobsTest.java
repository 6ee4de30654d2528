/*
 * Robolectric tests that walk through registering, logging in and out, resetting a forgotten
 * password and changing a password, against a JsbServer started once for the whole class. Each
 * test begins from TestServer.freshApp and then drives the real screens by typing into fields and
 * clicking views. The helpers hand a condition to TestServer.idleUntil because fragment changes,
 * toasts and started activities come only after server replies. The end of each test asks the
 * server itself, through login or a raw post, whether the change was kept.
 */
package com.evlelia.jishibang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.evlelia.jishibang.registerorlogin.ForgetPasswordFragment;
import com.evlelia.jishibang.registerorlogin.LoginFragment;
import com.evlelia.jishibang.registerorlogin.NewPasswordFragment;
import com.evlelia.jishibang.registerorlogin.RegisterFragment;
import com.evlelia.jishibang.registerorlogin.RegisterUserInfoFragment;
import com.evlelia.jishibang.settings.MeAndSettingsMainFragment;
import com.evlelia.jishibang.settings.SystemSettingFragment;
import com.evlelia.jishibang.settings.UpdatePasswordFragment;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;

import jsbserver.JsbServer;

/** Register, log in and out, forgotten password, change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Shared by every test in the class: started in startServer, stopped in stopServer, and read
	 * in the tests for the SMS codes it sent.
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
		// Runs before each test, so state left by one test does not carry into the next.
		TestServer.freshApp();
	}

	private static Fragment shown(RegisterOrLoginActivity a) {
		// The fragment currently in the register/login container; this is how the tests tell which
		// screen is up.
		return a.getSupportFragmentManager().findFragmentById(R.id.register_or_login_container);
	}

	/**
	 * Screen changes come after server replies or fragment transactions, so the check is polled
	 * instead of asserted at once.
	 */
	private static void waitForShown(final RegisterOrLoginActivity a, final Class<?> cls) throws Exception {
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cls.isInstance(shown(a));
			}
		});
	}

	private static void click(Fragment f, int id) {
		// The clickable check comes first so that a button the app has disabled, such as the code
		// button while it counts down, fails the test instead of being clicked anyway.
		assertTrue(f.getView().findViewById(id).isClickable());
		f.getView().findViewById(id).performClick();
	}

	/**
	 * Sets the text directly, so the app's input checks see it only when a button is clicked.
	 */
	private static void type(Fragment f, int id, String text) {
		((EditText) f.getView().findViewById(id)).setText(text);
	}

	private static void waitForToast(final Activity a, final int id) throws Exception {
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Compares with the latest toast only, so an earlier toast with the same text does
				// not count once another has been shown.
				return a.getString(id).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until the activity has started cls, passing over the other activities it started. */
	private static Intent waitForStarted(final Activity activity, final Class<?> cls) throws Exception {
		// A one-slot array lets the anonymous Callable hand the matching intent back out to this
		// method.
		final Intent[] found = new Intent[1];
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each call takes started intents off the activity's queue until one matches;
				// intents for other activities are removed and lost, while intents started after
				// the match stay queued.
				for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null;) {
					if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
						found[0] = next;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The server's reply to a login with this mobile and password. */
	private static JSONObject login(String mobile, String password) throws Exception {
		// The raw login reply, so callers can read status and errorCode directly: 1 for a good
		// password, errorCode 102 for an old one.
		return new JSONObject(TestServer.login(mobile, password));
	}

	private static RegisterOrLoginActivity openRegister() throws Exception {
		// The register button on the first screen opens RegisterFragment, and every register test
		// starts there.
		RegisterOrLoginActivity a = Robolectric.buildActivity(RegisterOrLoginActivity.class).setup().get();
		a.findViewById(R.id.register_btn).performClick();
		waitForShown(a, RegisterFragment.class);
		return a;
	}

	private static void writePicture(File file) throws Exception {
		// A 40x40 PNG in one colour is enough to stand for both the gallery pick and the cropped
		// result.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static MechanicalEngineerHelperActivity openMe(ActivityController<MechanicalEngineerHelperActivity> ctrl)
			throws Exception {
		// The activity must already be set up; me_btn switches the home screen to the Me fragment,
		// which is checked after 300 ms of idling.
		MechanicalEngineerHelperActivity home = ctrl.get();
		home.findViewById(R.id.me_btn).performClick();
		TestServer.idleFor(300);
		assertTrue(TestServer.shown(home) instanceof MeAndSettingsMainFragment);
		return home;
	}

	private static ActivityController<MechanicalEngineerHelperActivity> startHome() throws Exception {
		ActivityController<MechanicalEngineerHelperActivity> ctrl = Robolectric
				.buildActivity(MechanicalEngineerHelperActivity.class).setup();
		// The idle gives the home screen time for its first loads before a test clicks on it.
		TestServer.idleFor(300);
		return ctrl;
	}

	/** Me, system settings, change password: the screen shown. */
	private static Fragment openPasswordChange(MechanicalEngineerHelperActivity home) throws Exception {
		// Two clicks, each followed by 300 ms of idling, lead through system settings to the
		// password screen; the caller checks which fragment came up.
		home.findViewById(R.id.setting_setting_layout).performClick();
		TestServer.idleFor(300);
		home.findViewById(R.id.setting_update_password_layout).performClick();
		TestServer.idleFor(300);
		return TestServer.shown(home);
	}

	private static String meName(MechanicalEngineerHelperActivity home) {
		// The name shown on the Me screen; while logged out it is the log in / register prompt
		// string.
		return ((TextView) home.findViewById(R.id.setting_user_name)).getText().toString();
	}

	@Test
	public void registerWithSmsCodeThenProfileThenHome() throws Exception {
		// Sending a code, then waiting for the countdown to read 58, shows the send button was
		// disabled and its timer is running.
		final RegisterOrLoginActivity a = openRegister();
		Fragment reg = shown(a);
		type(reg, R.id.login_phone_edit, "13900000007");
		click(reg, R.id.register_yzm_btn);
		waitForToast(a, R.string.welcome_login_send_successful);
		final TextView timer = (TextView) reg.getView().findViewById(R.id.register_yzm_btn);
		assertFalse(timer.isClickable());
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.getString(R.string.fragment_login_timedely, 58).equals(timer.getText().toString());
			}
		});

		// The code sent by the server for this number is read back from it; the confirm field is
		// typed one character off to reach the mismatch check.
		type(reg, R.id.register_yzm_edit, server.lastSmsCode("13900000007"));
		type(reg, R.id.register_mima_edit, "pass7777");
		type(reg, R.id.register_confirm_mima_edit, "pass7778");
		click(reg, R.id.register_btn);
		// The mismatch is refused on the device before any request, so the toast is already there
		// right after the click.
		assertEquals(a.getString(R.string.welcome_login_password_notsame), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_confirm_mima_edit, "pass7777");
		click(reg, R.id.register_btn);
		waitForShown(a, RegisterUserInfoFragment.class);
		UserInfo user = UserInfo.getInstance(a);
		assertEquals("13900000007", user.mobile);
		// Registration logs the user in: the token is kept in the app's preferences file as one of
		// its values.
		assertTrue(a.getSharedPreferences("jishibang_preferences", Context.MODE_PRIVATE).getAll().containsValue(user.token));

		// profile: a gallery picture, cropped, and a name
		Fragment info = shown(a);
		click(info, R.id.register_userinfo_layout);
		// The dialog's local upload button opens a pick intent, whose result leads to a crop
		// intent with an output file; the test writes a picture into that file before returning
		// the crop result.
		ShadowDialog.getLatestDialog().findViewById(R.id.localupload_btn).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = new File(a.getCacheDir(), "picked.png");
		writePicture(picture);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// After the pick result, one second on the main looper lets the app start the crop intent.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		writePicture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		type(info, R.id.register_nickname_edit, "小李");
		// the picture store fails (a file stands where its folder goes): the dialog closes with a message
		File bucket = TestServer.blockPictureStore(a);
		click(info, R.id.setting_userinfo_save_btn);
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "上传失败，请重试！".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the failure the dialog is closed and the profile screen stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown(a) instanceof RegisterUserInfoFragment);
		bucket.delete();
		click(info, R.id.setting_userinfo_save_btn);
		// A second save with the store working reaches the home activity.
		waitForStarted(a, MechanicalEngineerHelperActivity.class);

		assertEquals("小李", user.userName);
		assertTrue(Utils.getUserLogInStatus(a));
		// The name and picture address come back from a new login, so they were stored on the
		// server and not just in memory.
		JSONObject kept = login("13900000007", "pass7777").getJSONObject("userInfo");
		assertEquals("小李", kept.getString("userName"));
		assertEquals(user.imageUrl, kept.getString("imageUrl"));
		String key = Uri.parse(user.imageUrl).getLastPathSegment();
		// The stored picture lies under the files folder at oss/jishibang/ plus the last part of
		// the address, and it is not empty.
		assertTrue(new File(a.getFilesDir(), "oss/jishibang/" + key).length() > 0);
	}

	@Test
	public void loginFromMeThenLogoutInSettings() throws Exception {
		ActivityController<MechanicalEngineerHelperActivity> ctrl = startHome();
		final MechanicalEngineerHelperActivity home = openMe(ctrl);
		// Logged out, the Me screen shows the prompt instead of a name, and tapping it opens the
		// login activity.
		assertEquals(home.getString(R.string.welcome_login_and_registered), meName(home));
		home.findViewById(R.id.setting_user_layout).performClick();
		Intent toLogin = waitForStarted(home, RegisterOrLoginActivity.class);
		// The home activity is paused and stopped while the login activity is built from the very
		// intent home started.
		ctrl.pause().stop();
		RegisterOrLoginActivity a = Robolectric.buildActivity(RegisterOrLoginActivity.class, toLogin).setup().get();

		Fragment login = shown(a);
		type(login, R.id.login_phone_edit, "13800000001");
		type(login, R.id.login_pwd_edit, "abc124");
		a.findViewById(R.id.login_btn).performClick();
		waitForToast(a, R.string.welcome_login_failure);
		// A wrong password gives the failure toast and leaves the user at "-1", the logged-out id.
		assertEquals("-1", UserInfo.getInstance(a).userId);
		type(login, R.id.login_pwd_edit, "abc123");
		a.findViewById(R.id.login_btn).performClick();
		// The intent login started is delivered back to the home controller, which then restarts
		// and resumes as it would on returning.
		ctrl.newIntent(waitForStarted(a, MechanicalEngineerHelperActivity.class)).restart().resume();
		assertTrue(a.isFinishing());
		UserInfo user = UserInfo.getInstance(a);
		assertEquals("1", user.userId);
		// Logging in also sets the messaging client up with the user id as its client id.
		assertEquals("1", AVIClientManager.getInstance().getAVIMClient().getClientId());
		String token = user.token;
		// The user's name reaches the Me screen only after a fetch, so it is polled for.
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "老张".equals(meName(home));
			}
		});

		home.findViewById(R.id.setting_setting_layout).performClick();
		TestServer.idleFor(300);
		assertTrue(TestServer.shown(home) instanceof SystemSettingFragment);
		home.findViewById(R.id.setting_logonout_btn).performClick();
		TestServer.idleFor(300);
		// Logging out clears the id and token kept in the same UserInfo object, returns to Me with
		// the prompt and hides the message row.
		assertEquals("-1", user.userId);
		assertNull(user.token);
		assertTrue(TestServer.shown(home) instanceof MeAndSettingsMainFragment);
		assertEquals(home.getString(R.string.welcome_login_and_registered), meName(home));
		assertEquals(View.GONE, home.findViewById(R.id.setting_message_layout).getVisibility());
		// The old token is refused by the server afterwards, with status 0 and error code 104.
		JSONObject refused = new JSONObject(TestServer.post(TestServer.params("method", "jsb.api.getUserInfo",
				"sessionKey", token)));
		assertEquals(0, refused.getInt("status"));
		assertEquals(104, refused.getJSONArray("errorCode").getInt(0));
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
		TestServer.register(server, "13900000009", "old999");
		ActivityController<RegisterOrLoginActivity> ctrl = Robolectric.buildActivity(RegisterOrLoginActivity.class).setup();
		RegisterOrLoginActivity a = ctrl.get();
		a.findViewById(R.id.forget_btn).performClick();
		waitForShown(a, ForgetPasswordFragment.class);
		Fragment forget = shown(a);
		type(forget, R.id.login_phone_edit, "13900000009");
		click(forget, R.id.register_yzm_btn);
		waitForToast(a, R.string.welcome_login_send_successful);
		// away past the countdown (it left a minute earlier): the button can be tapped again
		ctrl.pause();
		SharedPreferences prefs = a.getSharedPreferences("jishibang_preferences", Context.MODE_PRIVATE);
		// The "last_time" preference holds when the code was sent; moving it back 61 s before
		// resuming puts the one-minute countdown behind, so the button is clickable again.
		prefs.edit().putLong("last_time", prefs.getLong("last_time", 0) - 61000).commit();
		ctrl.resume();
		assertTrue(forget.getView().findViewById(R.id.register_yzm_btn).isClickable());
		click(forget, R.id.register_btn);
		// Next without a code is refused on the device with the no-code toast.
		assertEquals(a.getString(R.string.welcome_login_noverify), ShadowToast.getTextOfLatestToast());
		type(forget, R.id.register_yzm_edit, server.lastSmsCode("13900000009"));
		click(forget, R.id.register_btn);
		waitForShown(a, NewPasswordFragment.class);
		Fragment reset = shown(a);
		// The phone number is passed on to the new-password screen as the "phone_num" argument.
		assertEquals("13900000009", reset.getArguments().getString("phone_num"));
		type(reset, R.id.register_mima_edit, "new999");
		type(reset, R.id.register_confirm_mima_edit, "new999");
		click(reset, R.id.register_btn);
		waitForShown(a, LoginFragment.class);

		// Error code 102 for the old password shows the reset reached the server.
		assertEquals(102, login("13900000009", "old999").getJSONArray("errorCode").getInt(0));
		type(shown(a), R.id.login_phone_edit, "13900000009");
		type(shown(a), R.id.login_pwd_edit, "new999");
		a.findViewById(R.id.login_btn).performClick();
		waitForStarted(a, MechanicalEngineerHelperActivity.class);
		assertEquals("13900000009", UserInfo.getInstance(a).mobile);
	}

	@Test
	public void passwordIsChangedFromSystemSettings() throws Exception {
		TestServer.register(server, "13900000010", "first10");
		// TestServer.loginAs is called before the home activity is built, so it starts logged in
		// as this user.
		TestServer.loginAs("13900000010", "first10");
		MechanicalEngineerHelperActivity home = openMe(startHome());
		Fragment change = openPasswordChange(home);
		assertTrue(change instanceof UpdatePasswordFragment);
		// The save button lives in the action bar's custom view and not in the fragment.
		View save = home.getActionBarCustomView().findViewById(R.id.action_bar_msgbtn);
		type(change, R.id.et_new_password, "second10");
		// The repeat ends in a capital O, not zero, so it differs and is refused locally.
		type(change, R.id.et_new_password_repeat, "second1O");
		save.performClick();
		assertEquals(home.getString(R.string.welcome_login_password_notsame), ShadowToast.getTextOfLatestToast());
		type(change, R.id.et_new_password_repeat, "second10");
		save.performClick();
		// After the success toast the screen goes back to system settings.
		waitForToast(home, R.string.fragment_settings_update_passsword_success);
		TestServer.idleFor(300);
		assertTrue(TestServer.shown(home) instanceof SystemSettingFragment);

		assertEquals(102, login("13900000010", "first10").getJSONArray("errorCode").getInt(0));
		assertEquals(1, login("13900000010", "second10").getInt("status"));
	}

	@Test
	public void serverRefusalsGetTheScreensAnswers() throws Exception {
		TestServer.register(server, "13900000011", "other11");
		RegisterOrLoginActivity a = openRegister();
		Fragment reg = shown(a);
		type(reg, R.id.login_phone_edit, "13800000001");
		// 13800000001 is already registered, so asking for a code is refused with the used-phone
		// toast and no code is sent.
		click(reg, R.id.register_yzm_btn);
		waitForToast(a, R.string.welcome_login_usedphone);
		assertNull(server.lastSmsCode("13800000001"));

		// a code never sent, then a mobile already registered
		type(reg, R.id.login_phone_edit, "13900000012");
		// A code the server never sent fails registration with register_fault_verify, and the
		// screen stays on RegisterFragment.
		type(reg, R.id.register_yzm_edit, "123456");
		type(reg, R.id.register_mima_edit, "pass1212");
		type(reg, R.id.register_confirm_mima_edit, "pass1212");
		click(reg, R.id.register_btn);
		waitForToast(a, R.string.register_fault_verify);
		type(reg, R.id.login_phone_edit, "13900000011");
		click(reg, R.id.register_btn);
		waitForToast(a, R.string.welcome_login_usedphone);
		assertTrue(shown(a) instanceof RegisterFragment);
		assertEquals("-1", UserInfo.getInstance(a).userId);

		// the countdown started on the register screen holds on the forgotten-password screen
		a.onBackPressed();
		waitForShown(a, LoginFragment.class);
		a.findViewById(R.id.forget_btn).performClick();
		waitForShown(a, ForgetPasswordFragment.class);
		Fragment forget = shown(a);
		// The code button is still disabled on the forgotten-password screen after the code
		// request made on the register screen.
		assertFalse(forget.getView().findViewById(R.id.register_yzm_btn).isClickable());
		type(forget, R.id.login_phone_edit, "13900000011");
		type(forget, R.id.register_yzm_edit, "123456");
		// This next step takes any well-formed code; the server checks it only when the new
		// password is sent.
		click(forget, R.id.register_btn);
		waitForShown(a, NewPasswordFragment.class);
		type(shown(a), R.id.register_mima_edit, "new1111");
		type(shown(a), R.id.register_confirm_mima_edit, "new1111");
		click(shown(a), R.id.register_btn);
		// The refused reset returns to the forgotten-password screen and the old password still
		// logs in.
		waitForToast(a, R.string.register_fault_verify);
		waitForShown(a, ForgetPasswordFragment.class);
		assertEquals(1, login("13900000011", "other11").getInt("status"));
		a.onBackPressed();
		waitForShown(a, LoginFragment.class);
	}

	/** Clicks the button after typing the texts (view id, text in turn) and checks the one toast it shows. */
	private static void refuses(Activity a, Fragment f, View button, int toastId, Object... idAndText) {
		// Pairs are read in turn as a view id and its text, so every call must pass an even number
		// of values.
		for (int i = 0; i < idAndText.length; i += 2) {
			type(f, (Integer) idAndText[i], (String) idAndText[i + 1]);
		}
		// Counting toasts before and after proves the click raised exactly one, and that it came
		// at once, before any server reply.
		int toasts = ShadowToast.shownToastCount();
		assertTrue(button.isClickable());
		button.performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(a.getString(toastId), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inputChecksRefuseWithTheirToastsAndPostNothing() throws Exception {
		// Fields keep their text between refuses calls, so each call changes only what it lists;
		// earlier values stay.
		RegisterOrLoginActivity a = Robolectric.buildActivity(RegisterOrLoginActivity.class).setup().get();
		Fragment login = shown(a);
		View loginBtn = a.findViewById(R.id.login_btn);
		int phone = R.id.login_phone_edit, pwd = R.id.login_pwd_edit, code = R.id.register_yzm_edit;
		int newPwd = R.id.register_mima_edit, repeat = R.id.register_confirm_mima_edit;
		refuses(a, login, loginBtn, R.string.welcome_login_nophone, phone, "", pwd, "abc123");
		refuses(a, login, loginBtn, R.string.welcome_login_nopassword, phone, "13800000001", pwd, "");
		// Ten digits are refused as a malformed phone, and on the next line five characters are
		// refused as a malformed password.
		refuses(a, login, loginBtn, R.string.welcome_login_errphone, phone, "1380000001", pwd, "abc123");
		refuses(a, login, loginBtn, R.string.welcome_login_errpassword, phone, "13800000001", pwd, "abc12");

		a.findViewById(R.id.register_btn).performClick();
		waitForShown(a, RegisterFragment.class);
		Fragment reg = shown(a);
		View sendCode = reg.getView().findViewById(R.id.register_yzm_btn);
		View regBtn = reg.getView().findViewById(R.id.register_btn);
		refuses(a, reg, sendCode, R.string.welcome_login_nophone, phone, "");
		refuses(a, reg, sendCode, R.string.welcome_login_errphone, phone, "23900000013");
		refuses(a, reg, regBtn, R.string.welcome_login_noverify, phone, "13900000013", newPwd, "pass1313",
				repeat, "pass1313");
		// Only the code changes here; the phone and passwords from the line above stay, so the
		// five-digit code is what is refused.
		refuses(a, reg, regBtn, R.string.welcome_login_errnoverify, code, "12345");
		refuses(a, reg, regBtn, R.string.welcome_login_errpassword, code, "123456", newPwd, "pass 13",
				repeat, "pass 13");
		refuses(a, reg, regBtn, R.string.welcome_login_nopassword, repeat, "");

		a.onBackPressed();
		waitForShown(a, LoginFragment.class);
		a.findViewById(R.id.forget_btn).performClick();
		waitForShown(a, ForgetPasswordFragment.class);
		Fragment forget = shown(a);
		View next = forget.getView().findViewById(R.id.register_btn);
		refuses(a, forget, forget.getView().findViewById(R.id.register_yzm_btn), R.string.welcome_login_errphone,
				phone, "138000000011");
		// A code with a letter in it is refused, and the next line's six digits then pass to the
		// new-password screen.
		refuses(a, forget, next, R.string.welcome_login_errnoverify, phone, "13800000001", code, "12a456");
		type(forget, code, "123456");
		next.performClick();
		waitForShown(a, NewPasswordFragment.class);
		Fragment reset = shown(a);
		View resetBtn = reset.getView().findViewById(R.id.register_btn);
		refuses(a, reset, resetBtn, R.string.welcome_login_nopassword, newPwd, "new111", repeat, "");
		refuses(a, reset, resetBtn, R.string.welcome_login_password_notsame, repeat, "new112");
		refuses(a, reset, resetBtn, R.string.welcome_login_errpassword, newPwd, "new11", repeat, "new11");

		TestServer.loginAs("13800000001", "abc123");
		MechanicalEngineerHelperActivity home = openMe(startHome());
		Fragment change = openPasswordChange(home);
		View save = home.getActionBarCustomView().findViewById(R.id.action_bar_msgbtn);
		refuses(home, change, save, R.string.welcome_login_nopassword, R.id.et_new_password, "", R.id.et_new_password_repeat, "");
		refuses(home, change, save, R.string.welcome_login_errpassword, R.id.et_new_password, "abc12",
				R.id.et_new_password_repeat, "abc12");

		// No further toast during 500 ms shows that none of the refused clicks sent a request
		// whose reply came later.
		int toasts = ShadowToast.shownToastCount();
		TestServer.idleFor(500);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTrue(shown(a) instanceof NewPasswordFragment);
		// Nothing was sent for the number used on the register screen, and the seeded password
		// still logs in.
		assertNull(server.lastSmsCode("13900000013"));
		assertEquals(1, login("13800000001", "abc123").getInt("status"));
	}
}
