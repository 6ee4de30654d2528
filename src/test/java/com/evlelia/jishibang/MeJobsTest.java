/*
 * Drives the app's Me screen and everything reached from it through Robolectric, against a
 * JsbServer started fresh for each test. Each test logs in (or stays logged out) through
 * TestServer, opens Me from the home activity and reaches deeper screens with the open and back
 * helpers, which run the main looper until the expected fragment is the shown one. After each step
 * it checks both what the views show and what the server now holds, the latter read back through
 * call with the current session token. The setup also mounts a storage card and registers
 * TestMedia as the media provider, because the camera, gallery and cache tests write real picture
 * files.
 */
package com.evlelia.jishibang;

import static com.evlelia.jishibang.TestServer.installCarDatabase;
import static com.evlelia.jishibang.TestServer.later;
import static com.evlelia.jishibang.TestServer.shown;
import static com.evlelia.jishibang.TestServer.text;
import static com.evlelia.jishibang.TestServer.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.evlelia.jishibang.attention.AttentionCarFragment;
import com.evlelia.jishibang.bean.HomeListCarInfo;
import com.evlelia.jishibang.homelist.HomeListShowItemFragment;
import com.evlelia.jishibang.server.CreateDBServer;
import com.evlelia.jishibang.settings.MeAndSettingsMainFragment;
import com.evlelia.jishibang.settings.MyCollectionFragment;
import com.evlelia.jishibang.settings.MyUploadFragment;
import com.evlelia.jishibang.settings.SettingAboutFragment;
import com.evlelia.jishibang.settings.SystemMessageItemFragment;
import com.evlelia.jishibang.settings.SystemSettingFragment;
import com.evlelia.jishibang.settings.ToCertificationUserFragment;
import com.evlelia.jishibang.settings.UpdatePasswordFragment;
import com.evlelia.jishibang.settings.UserFeedBackFragment;
import com.evlelia.jishibang.settings.UserMessageFragment;
import com.evlelia.jishibang.settings.UserMessageSettingFragment;
import com.evlelia.jishibang.utils.DebugFragment;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.SelectCarBrandFragment;

import kankan.wheel.widget.WheelView;

import jsbserver.JsbServer;

/** Me and its screens, the debug screen and the city table. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

	/**
	 * Mobile number of the account the seeded server already holds; logging in with it gives a
	 * certified user with two unread messages, two followed brands and existing uploads and
	 * collections.
	 */
	private static final String SEED = "13800000001";
	/**
	 * Started in freshApp and stopped in stopServer, so no test sees another test's writes.
	 */
	private JsbServer server;

	@Before
	public void freshApp() throws Exception {
		// each test starts from the seeded server
		server = TestServer.start();
		// Clears the app's stored login and preferences so a test only sees the account it logs in
		// itself.
		TestServer.freshApp();
		// the phone has its storage card in and its media store (which scans nothing)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(TestMedia.class).create("media");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// ---- the screens ----

	/** Runs the main looper until the screen of that class is shown, then lets its replies in. */
	private static void waitFor(MechanicalEngineerHelperActivity home, Class<?> screen) throws Exception {
		// Waits on the fragment that shown reports, not on a view id, because several screens
		// reuse view ids such as the list id of uploads and collections.
		TestServer.idleUntil(() -> screen.isInstance(shown(home)));
		// The screen appears before its server replies arrive, so the looper runs 600 ms more to
		// let the replies fill it.
		TestServer.idleFor(600);
	}

	private static MechanicalEngineerHelperActivity openMe() throws Exception {
		MechanicalEngineerHelperActivity home = TestServer.startHome();
		home.findViewById(R.id.me_btn).performClick();
		waitFor(home, MeAndSettingsMainFragment.class);
		return home;
	}

	/**
	 * Taps a view of the current screen and returns only once the given screen is shown; a tap
	 * that opens nothing ends in a timeout inside idleUntil.
	 */
	private static void open(MechanicalEngineerHelperActivity home, int row, Class<?> screen) throws Exception {
		home.findViewById(row).performClick();
		waitFor(home, screen);
	}

	private static void back(MechanicalEngineerHelperActivity home, Class<?> screen) throws Exception {
		// Goes through the activity's back handling, so the fragment back stack decides which
		// screen comes back.
		home.onBackPressed();
		waitFor(home, screen);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static View barButton(MechanicalEngineerHelperActivity home) {
		// The action bar's right-hand button; depending on the screen it submits, toggles edit
		// mode or opens the category popup.
		return home.getActionBarCustomView().findViewById(R.id.action_bar_msgbtn);
	}

	private static int resId(Drawable d) {
		// The resource id a drawable was inflated from, so a test can tell which icon or
		// background is set.
		return shadowOf(d).getCreatedFromResId();
	}

	/** The picture an image view shows, or null. */
	private static Bitmap picture(MechanicalEngineerHelperActivity home, int id) {
		Drawable d = ((ImageView) home.findViewById(id)).getDrawable();
		// Only a BitmapDrawable counts as a picture, so a placeholder set from a resource reads as
		// null.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The list once it shows that many rows (they come with a server reply). */
	private static ListView rows(Activity a, int id, int count) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		// The adapter is null until the first reply sets it, so both parts are checked; waiting
		// for an exact count also skips a partial list shown before the final one.
		TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	/** Waits until the text view shows that text (it comes with a server reply). */
	private static void shows(Activity a, int id, String expected) throws Exception {
		// Compares the expected text first, so a still-null view text only keeps the wait going.
		TestServer.idleUntil(() -> expected.equals(text(a, id)));
	}

	/** Waits until the server's state reads as expected. */
	private static void awaitServer(Object expected, Callable<Object> read) throws Exception {
		// Reads the server again on every loop pass, because the app's writes land after its
		// replies are handled.
		TestServer.idleUntil(() -> expected.equals(read.call()));
	}

	private static void tapRow(ListView list, int position) {
		// Builds a fresh row view with getView and passes the position as the row id, so the click
		// reaches the list's item listener as a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The titles a document list shows. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reads the bound HomeListCarInfo items, so the titles follow the adapter after a
			// category filter, not the rows drawn on screen.
			titles.add(((HomeListCarInfo) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** Taps a button of the category popup that the title button shows. */
	private static void tapCategory(MechanicalEngineerHelperActivity home, int id) {
		barButton(home).performClick();
		// The popup belongs to the application shadow, so the latest popup window is the one the
		// bar button just opened.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** The shown dialog's message, closed with its button. */
	private static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		String message = ((TextView) d.findViewById(R.id.message_text)).getText().toString();
		// Closing the dialog here makes the next submit's dialog the latest one again.
		d.findViewById(R.id.cancel_btn).performClick();
		return message;
	}

	/** The visible row of the list whose text view shows that text. */
	private static View row(ListView list, int textId, String text) {
		// Only the rows currently drawn are searched, so a brand scrolled out of view gives null;
		// the brand test relies on this before and after the letter bar scroll.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	// ---- the server and the phone ----

	private UserInfo register(String mobile, String password) throws Exception {
		// Creates the account on the server, then logs the app in as it, so screens opened
		// afterwards see a new, uncertified user.
		TestServer.register(server, mobile, password);
		return TestServer.loginAs(mobile, password);
	}

	private static JSONObject call(String... keyValues) throws Exception {
		JSONObject reply = new JSONObject(TestServer.post(TestServer.params(keyValues)));
		// Fails the test with the whole reply as message unless the server answers status 1, so
		// later reads never parse an error reply.
		assertEquals(reply.toString(), 1, reply.getInt("status"));
		return reply;
	}

	private static String token() {
		// The session key of whoever the app has logged in; server reads made with it see the same
		// account as the screens.
		return UserInfo.getInstance(RuntimeEnvironment.getApplication()).token;
	}

	/** The server's record of the logged-in user. */
	private static JSONObject serverUser() throws Exception {
		return call("method", "jsb.api.getUserInfo", "sessionKey", token()).getJSONObject("userInfo");
	}

	/** The brands the server keeps as followed by the logged-in user, sorted. */
	private static List<String> serverBrands() throws Exception {
		// The server's order is not relied on; names are sorted so lists compare equal whatever
		// order they came in.
		JSONArray brands = call("method", "jsb.api.getFollowBrand", "sessionKey", token()).getJSONArray("brandList");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < brands.length(); i++) {
			names.add(brands.getJSONObject(i).getString("name"));
		}
		Collections.sort(names);
		return names;
	}

	/** The brands the list shows, sorted. */
	private static List<String> brands(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter holds brand names as plain strings; sorting them matches serverBrands
			// for comparison.
			names.add((String) list.getAdapter().getItem(i));
		}
		Collections.sort(names);
		return names;
	}

	/** Answers the camera the screen started: a picture of that size at the address the app gave. */
	private static void takePicture(MechanicalEngineerHelperActivity home, int width, int height) throws Exception {
		// The screen must already have started the camera for a result; the test pins the request
		// code it expects.
		IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1020, camera.requestCode);
		// Writes the picture to the path the activity gave the camera, as a camera app would, then
		// delivers RESULT_OK with no data so the app must read that file itself.
		writePicture(new File(home.getPicturePath()), width, height);
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Lets the app handle the result before the caller looks for the next started activity.
		later(300);
	}

	/** The OSS file of a picture address that HttpUtils.uploadFile gave. */
	private static File ossFile(String address) {
		// Keeps only the address's last path segment and looks it up in the local picture store
		// under files/oss/jishibang; for an address ending in /a1.jpg the file is
		// files/oss/jishibang/a1.jpg.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(),
				"oss/jishibang/" + address.substring(address.lastIndexOf('/') + 1));
	}

	/** Submits the certification form; its failure's message shows, the dialog is closed and the form stays. */
	private static void submitFails(MechanicalEngineerHelperActivity home, String message) throws Exception {
		// The failure arrives after a server or store reply, so the test waits on the toast; the
		// dialog is then expected closed and the form still shown, so the same form can be sent
		// again.
		barButton(home).performClick();
		later(400);
		TestServer.idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown(home) instanceof ToCertificationUserFragment);
	}

	/** Starts server.CreateDBServer with an intent, as the system does for the manifest's service. */
	private static void startCityService() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateDBServer.class);
		// Building through the controller runs the service's create step with the intent attached,
		// as the system would.
		CreateDBServer service = Robolectric.buildService(CreateDBServer.class, intent).create().get();
		// onHandleIntent is not public, so it is called through reflection; the call runs on the
		// test thread and returns only when the table work is done.
		Method handle = CreateDBServer.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	// ---- Me ----

	@Test
	public void meShowsTheUserAndEachRowOpensItsScreen() throws Exception {
		TestServer.loginAs(SEED, "abc123");
		MechanicalEngineerHelperActivity home = openMe();
		assertEquals("老张", text(home, R.id.setting_user_name));
		assertEquals("2", text(home, R.id.setting_message_num_text));
		assertEquals("已认证", text(home, R.id.setting_certification_text));
		// A certified user's icon background is the check drawable.
		assertEquals(R.drawable.check, resId(home.findViewById(R.id.setting_certifaction_iv).getBackground()));
		// a certified user has nothing more to apply for
		assertFalse(home.findViewById(R.id.setting_certification_layout).performClick());

		// rows and screens are parallel arrays: the view at rows[i] must open screens[i]; the
		// header row and the edit button both open the same profile screen.
		int[] rows = { R.id.setting_user_layout, R.id.setting_edit_btn, R.id.setting_car_btn, R.id.setting_collection_layout,
				R.id.setting_message_layout, R.id.setting_about_layout, R.id.setting_feedback_layout, R.id.setting_setting_layout };
		Class<?>[] screens = { UserMessageSettingFragment.class, UserMessageSettingFragment.class, AttentionCarFragment.class,
				MyUploadFragment.class, UserMessageFragment.class, SettingAboutFragment.class, UserFeedBackFragment.class,
				SystemSettingFragment.class };
		for (int i = 0; i < rows.length; i++) {
			open(home, rows[i], screens[i]);
			// Returning to Me after each screen also checks that every screen goes back to Me and
			// not elsewhere.
			back(home, MeAndSettingsMainFragment.class);
		}
	}

	@Test
	public void meAndSettingsFollowTheAccountState() throws Exception {
		// No loginAs before building the activity, so the app starts logged out.
		ActivityController<MechanicalEngineerHelperActivity> app = Robolectric.buildActivity(MechanicalEngineerHelperActivity.class).setup();
		MechanicalEngineerHelperActivity home = app.get();
		TestServer.idleFor(300);
		open(home, R.id.me_btn, MeAndSettingsMainFragment.class);
		// logged out: the header asks to log in, the account rows are hidden
		assertEquals("登录/注册", text(home, R.id.setting_user_name));
		for (int id : new int[] { R.id.setting_edit_car_layout, R.id.setting_collection_layout, R.id.setting_message_layout,
				R.id.setting_certification_layout }) {
			assertEquals(View.GONE, home.findViewById(id).getVisibility());
		}
		open(home, R.id.setting_setting_layout, SystemSettingFragment.class);
		assertEquals(View.GONE, home.findViewById(R.id.setting_update_password_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.setting_logonout_btn).getVisibility());
		back(home, MeAndSettingsMainFragment.class);
		home.findViewById(R.id.setting_user_layout).performClick();
		// Tapping the header while logged out starts the login activity instead of the profile
		// screen.
		assertEquals(RegisterOrLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// back from registering: an account that is not certified (-1) may apply
		register("13900000021", "pass123");
		// Pausing and resuming makes Me read the account state again after the login made behind
		// its back.
		app.pause().resume();
		shows(home, R.id.setting_certification_text, "未认证");
		// A new account has no messages, so the unread count is hidden rather than showing a zero.
		assertEquals(View.GONE, home.findViewById(R.id.setting_message_num_text).getVisibility());
		assertEquals(R.drawable.approve_less, resId(home.findViewById(R.id.setting_certifaction_iv).getBackground()));
		open(home, R.id.setting_certification_layout, ToCertificationUserFragment.class);
		// An uncertified user gets an editable form with the add-photo tile and a bar button
		// labelled for submit.
		assertTrue(home.findViewById(R.id.setting_certification_base_edittext).isFocusable());
		assertEquals(View.VISIBLE, home.findViewById(R.id.setting_certification_upload_addlayout).getVisibility());
		assertEquals("提交", ((TextView) barButton(home)).getText().toString());
	}

	// ---- edit profile ----

	@Test
	public void editProfileSavesNameEmailAndCroppedAvatar() throws Exception {
		TestServer.loginAs(SEED, "abc123");
		MechanicalEngineerHelperActivity home = openMe();
		// The seeded account has no avatar yet.
		assertNull(picture(home, R.id.setting_user_img));
		open(home, R.id.setting_edit_btn, UserMessageSettingFragment.class);
		type(home, R.id.setting_setting_edittext, "张师傅");
		type(home, R.id.setting_user_email_edittext, "zhang@example");
		home.findViewById(R.id.setting_userinfo_save_btn).performClick();
		// The save is refused on the email check before anything is sent, which the unchanged
		// server name confirms.
		assertEquals("邮箱格式不正确！", ShadowToast.getTextOfLatestToast());
		assertEquals("老张", serverUser().getString("userName"));

		home.findViewById(R.id.setting_user_img_layout).performClick();
		// The avatar dialog's camera button starts the camera for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.cameraupload_btn).performClick();
		takePicture(home, 640, 480);
		// Cropping starts only after the taken picture is handled, so the looper runs a further
		// second first.
		later(1000);
		IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop request works on the same file the camera wrote to.
		assertEquals(home.getPicturePath(), crop.intent.getData().getPath());
		Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The app names the crop output file; the test writes a 250 by 250 picture there in the
		// crop activity's place.
		writePicture(new File(cropped.getPath()), 250, 250);
		shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		later(600);
		// The new avatar shows on the profile screen before anything is saved.
		assertNotNull(picture(home, R.id.setting_user_msg_img));

		type(home, R.id.setting_user_email_edittext, "zhang@example.com");
		// the picture store fails: the saving dialog closes with a message, and saving again works
		File bucket = TestServer.blockPictureStore(home);
		home.findViewById(R.id.setting_userinfo_save_btn).performClick();
		TestServer.idleUntil(() -> "上传失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A failed upload leaves the profile screen open with the typed values, so saving again
		// needs no retyping.
		assertTrue(shown(home) instanceof UserMessageSettingFragment);
		bucket.delete();
		home.findViewById(R.id.setting_userinfo_save_btn).performClick();
		waitFor(home, MeAndSettingsMainFragment.class);
		JSONObject user = serverUser();
		assertEquals("张师傅", user.getString("userName"));
		assertEquals("zhang@example.com", user.getString("email"));
		// The avatar address the server stored must name a file the picture store really holds.
		assertTrue(ossFile(user.getString("imageUrl")).isFile());
		assertEquals("张师傅", text(home, R.id.setting_user_name));
		// Back on Me, the header avatar is filled from the stored address only after a load, hence
		// the wait.
		TestServer.idleUntil(() -> picture(home, R.id.setting_user_img) != null);

		// a new start: a picture taken but its crop cancelled, then the name saved; the stored picture stays
		String stored = user.getString("imageUrl");
		// A second app start with the same server keeps the account's stored avatar address for
		// the check below.
		TestServer.freshApp();
		TestServer.loginAs(SEED, "abc123");
		MechanicalEngineerHelperActivity again = openMe();
		open(again, R.id.setting_edit_btn, UserMessageSettingFragment.class);
		again.findViewById(R.id.setting_user_img_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cameraupload_btn).performClick();
		takePicture(again, 640, 480);
		later(1000);
		// Cancelling the crop leaves no new avatar, so the save below must send the name alone.
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		type(again, R.id.setting_setting_edittext, "老张");
		again.findViewById(R.id.setting_userinfo_save_btn).performClick();
		waitFor(again, MeAndSettingsMainFragment.class);
		assertEquals("老张", serverUser().getString("userName"));
		// The stored avatar address is unchanged after saving a name with a cancelled crop.
		assertEquals(stored, serverUser().getString("imageUrl"));
	}

	// ---- my uploads and my collections ----

	@Test
	public void uploadsAndCollectionsOpenTheRowOfTheShownCategory() throws Exception {
		TestServer.loginAs(SEED, "abc123");
		MechanicalEngineerHelperActivity home = openMe();
		open(home, R.id.setting_collection_layout, MyUploadFragment.class);
		// The collection row of Me opens the uploads tab first; the seeded user has three uploads.
		ListView uploads = rows(home, R.id.setting_mycollection_listView, 3);
		assertEquals(Arrays.asList("CS75异响排查案例", "雅阁变速箱拆装手册", "迈腾发动机正时维修手册"), titles(uploads));
		tapCategory(home, R.id.horizonta_popwindow_maintenance);
		// The maintenance filter keeps two of the three uploads, in the same order.
		assertEquals(Arrays.asList("雅阁变速箱拆装手册", "迈腾发动机正时维修手册"), titles(uploads));
		// Position 1 is taken in the filtered list, so the second filtered title opens, not the
		// second of all uploads.
		tapRow(uploads, 1);
		waitFor(home, HomeListShowItemFragment.class);
		shows(home, R.id.show_item_title, "迈腾发动机正时维修手册");

		back(home, MyUploadFragment.class);
		open(home, R.id.collection_btn, MyCollectionFragment.class);
		// The collections tab shares the list id of the uploads tab, and the seeded user has four
		// collections.
		ListView collections = rows(home, R.id.setting_mycollection_listView, 4);
		tapCategory(home, R.id.horizonta_popwindow_case);
		assertEquals(Arrays.asList("朗动怠速抖动故障案例"), titles(collections));
		tapRow(collections, 0);
		waitFor(home, HomeListShowItemFragment.class);
		shows(home, R.id.show_item_title, "朗动怠速抖动故障案例");

		// back from a collected document, the uploads tab's popup filters the uploads
		back(home, MyCollectionFragment.class);
		open(home, R.id.upload_btn, MyUploadFragment.class);
		uploads = rows(home, R.id.setting_mycollection_listView, 3);
		tapCategory(home, R.id.horizonta_popwindow_case);
		assertEquals(Arrays.asList("CS75异响排查案例"), titles(uploads));
	}

	@Test
	public void categoriesFilterTheServersUploadsAndCollections() throws Exception {
		TestServer.loginAs(SEED, "abc123");
		// Adds an upload through the API before Me opens, so the uploads tab below holds four
		// rows, one of them a diagram.
		call("method", "jsb.api.uploadFileData", "sessionKey", token(), "title", "迈腾灯光电路图", "attachType", "jpg",
				"attachDir", "http://jishibang.oss-cn-beijing.aliyuncs.com/x.jpg", "carBrand", "大众", "carFamily", "迈腾",
				"carType", "2015款 1.8TSI 豪华型", "fileType", "电路图", "labels", "灯光");
		MechanicalEngineerHelperActivity home = openMe();
		open(home, R.id.setting_collection_layout, MyUploadFragment.class);
		open(home, R.id.collection_btn, MyCollectionFragment.class);
		ListView collections = rows(home, R.id.setting_mycollection_listView, 4);
		tapCategory(home, R.id.horizonta_popwindow_maintenance);
		// Each category keeps exactly one of the four seeded collections.
		assertEquals(Arrays.asList("A4L制动系统维修手册"), titles(collections));
		tapCategory(home, R.id.horizonta_popwindow_diagram);
		assertEquals(Arrays.asList("速腾空调系统电路图"), titles(collections));
		tapCategory(home, R.id.horizonta_popwindow_process);
		assertEquals(Arrays.asList("钣金喷漆修复工艺"), titles(collections));

		open(home, R.id.upload_btn, MyUploadFragment.class);
		ListView uploads = rows(home, R.id.setting_mycollection_listView, 4);
		tapCategory(home, R.id.horizonta_popwindow_diagram);
		assertEquals(Arrays.asList("迈腾灯光电路图"), titles(uploads));
		tapCategory(home, R.id.horizonta_popwindow_process);
		// No upload is of the process category, so the filtered list is empty rather than
		// unchanged.
		assertEquals(0, uploads.getAdapter().getCount());
		tapCategory(home, R.id.horizonta_popwindow_case);
		assertEquals(Arrays.asList("CS75异响排查案例"), titles(uploads));
	}

	// ---- messages ----

	@Test
	public void openingAnUnreadMessageShowsItAndMarksItRead() throws Exception {
		TestServer.loginAs(SEED, "abc123");
		MechanicalEngineerHelperActivity home = openMe();
		open(home, R.id.setting_message_layout, UserMessageFragment.class);
		// Row 1 of three is an unread message.
		tapRow(rows(home, R.id.setting_message_listView, 3), 1);
		waitFor(home, SystemMessageItemFragment.class);
		assertEquals("认证通过", text(home, R.id.system_message_title));
		assertEquals("您的技师认证已经通过审核。", text(home, R.id.system_message_content_text));
		assertEquals("2016-03-05", text(home, R.id.system_message_date));
		// Opening an unread message drops the locally kept count from 2 to 1; the server count is
		// then checked to match.
		TestServer.idleUntil(() -> "1".equals(UserInfo.getInstance(home).messageCount));
		assertEquals("1", serverUser().getString("messageCount"));
		back(home, UserMessageFragment.class);
		back(home, MeAndSettingsMainFragment.class);
		// Back on Me the badge shows the lowered count.
		assertEquals("1", text(home, R.id.setting_message_num_text));
	}

	@Test
	public void onlyUnreadMessagesCountAndNoneLeftHidesTheCount() throws Exception {
		TestServer.loginAs(SEED, "abc123");
		MechanicalEngineerHelperActivity home = openMe();
		open(home, R.id.setting_message_layout, UserMessageFragment.class);
		// a read message leaves the count, an unread one takes one off, once
		int[] taps = { 0, 2, 2 };
		String[] counts = { "2", "1", "1" };
		for (int i = 0; i < taps.length; i++) {
			tapRow(rows(home, R.id.setting_message_listView, 3), taps[i]);
			waitFor(home, SystemMessageItemFragment.class);
			String count = counts[i];
			TestServer.idleUntil(() -> count.equals(UserInfo.getInstance(home).messageCount));
			assertEquals(count, serverUser().getString("messageCount"));
			back(home, UserMessageFragment.class);
		}
		// Row 1, the last unread message, brings the count to 0.
		tapRow(rows(home, R.id.setting_message_listView, 3), 1);
		waitFor(home, SystemMessageItemFragment.class);
		back(home, UserMessageFragment.class);
		back(home, MeAndSettingsMainFragment.class);
		assertEquals("0", UserInfo.getInstance(home).messageCount);
		// A zero count hides the badge on Me.
		assertEquals(View.GONE, home.findViewById(R.id.setting_message_num_text).getVisibility());
		assertEquals("0", serverUser().getString("messageCount"));
	}

	// ---- certification ----

	@Test
	public void certificationIsCheckedSentWithPhotosAndThenShownReadOnly() throws Exception {
		// The city picker reads the city table, which the service builds, so it must run before
		// the form is opened.
		startCityService();
		register("13900000011", "pass123");
		MechanicalEngineerHelperActivity home = openMe();
		open(home, R.id.setting_certification_layout, ToCertificationUserFragment.class);
		// Submitting an empty form stops at the first check with a dialog, not a toast.
		barButton(home).performClick();
		later(400);
		assertEquals("请填写真实姓名！", dialogMessage());
		type(home, R.id.setting_certification_base_edittext, "王小明");
		// A 14-character number, so the ID check fails later on.
		type(home, R.id.setting_certification_idcard_edittext, "11010119900101");
		type(home, R.id.setting_certification_company_edittext, "深圳快修厂");
		home.findViewById(R.id.setting_certification_city_layout).performClick();
		Dialog cities = ShadowDialog.getLatestDialog();
		((WheelView) cities.findViewById(R.id.province_wheel)).setCurrentItem(2);
		((WheelView) cities.findViewById(R.id.province_wheel)).setCurrentItem(3);
		cities.findViewById(R.id.enter_button).performClick();
		assertEquals("江苏 - 无锡", text(home, R.id.setting_certification_city_text));
		home.findViewById(R.id.setting_certification_city_layout).performClick();
		cities = ShadowDialog.getLatestDialog();
		((WheelView) cities.findViewById(R.id.province_wheel)).setCurrentItem(2);
		((WheelView) cities.findViewById(R.id.city_wheel)).setCurrentItem(1);
		cities.findViewById(R.id.enter_button).performClick();
		assertEquals("广东 - 深圳", text(home, R.id.setting_certification_city_text));
		barButton(home).performClick();
		later(400);
		// The checks run in order name, ID number, photos: with a city set, the short number is
		// the next refusal.
		assertEquals("身份证号格式不正确！", dialogMessage());
		type(home, R.id.setting_certification_idcard_edittext, "11010119900101123X");
		barButton(home).performClick();
		later(400);
		// With a valid 18-character number only the photos are missing.
		assertEquals("请上传证件照片！", dialogMessage());

		// a photo from the camera and one from the gallery
		ViewGroup photos = (ViewGroup) home.findViewById(R.id.setting_certification_upload_itemlayout);
		home.findViewById(R.id.setting_certification_upload_addlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cameraupload_btn).performClick();
		takePicture(home, 1200, 900);
		home.findViewById(R.id.setting_certification_upload_addlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.localupload_btn).performClick();
		IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Maps the gallery address to a file in the cache, where the TestMedia provider will
		// report it, then writes an 800 by 600 picture there.
		TestMedia.pictures.put(picked, new File(home.getCacheDir(), "card.jpg").getPath());
		writePicture(new File(TestMedia.pictures.get(picked)), 800, 600);
		shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		later(300);
		// One photo from the camera and one from the gallery make two tiles.
		TestServer.idleUntil(() -> photos.getChildCount() == 2);

		// the picture store fails, then the server: each time the dialog closes with a message
		File bucket = TestServer.blockPictureStore(home);
		submitFails(home, "上传失败，请重试！");
		bucket.delete();
		// Points the app's server property at a path the server does not serve, so the photos
		// upload and the submit call itself fails.
		System.setProperty("jsb.server", server.getAddress() + "/none");
		submitFails(home, "提交失败，请重试！");
		// With the address restored, the same form submits and returns to Me.
		System.setProperty("jsb.server", server.getAddress());
		barButton(home).performClick();
		later(400);
		waitFor(home, MeAndSettingsMainFragment.class);
		assertEquals("认证中", text(home, R.id.setting_certification_text));
		assertEquals(R.drawable.approve_less, resId(home.findViewById(R.id.setting_certifaction_iv).getBackground()));
		JSONObject user = serverUser();
		// After submitting, the server marks the user as in review with certification 0, and Me
		// shows the in-review text with the not-yet-approved icon.
		assertEquals("0", user.getString("certification"));
		assertEquals("王小明", user.getString("realName"));
		assertEquals("11010119900101123X", user.getString("regNumber"));
		assertEquals("广东 - 深圳", user.getString("city"));
		assertEquals("深圳快修厂", user.getString("company"));
		// Both uploaded photos must exist in the picture store under their stored addresses.
		assertTrue(ossFile(user.getString("workPic")).isFile());
		assertTrue(ossFile(user.getString("skillLevlPic")).isFile());

		// in review: the stored values and photos, read-only
		open(home, R.id.setting_certification_layout, ToCertificationUserFragment.class);
		ViewGroup stored = (ViewGroup) home.findViewById(R.id.setting_certification_upload_itemlayout);
		// In review the form loads the stored photos from the server, which arrive after the
		// screen shows.
		TestServer.idleUntil(() -> stored.getChildCount() == 2);
		assertEquals("王小明", text(home, R.id.setting_certification_base_edittext));
		assertFalse(home.findViewById(R.id.setting_certification_base_edittext).isFocusable());
		assertEquals("广东 - 深圳", text(home, R.id.setting_certification_city_text));
		// Fields are read-only and the add tile and the bar button label are gone, so nothing more
		// can be sent.
		assertEquals(View.GONE, home.findViewById(R.id.setting_certification_upload_addlayout).getVisibility());
		assertEquals("", ((TextView) barButton(home)).getText().toString());

		// a stored photo the picture store has lost: the other one shows and the loading dialog closes
		back(home, MeAndSettingsMainFragment.class);
		// Removes one stored photo from the picture store so its load fails.
		assertTrue(ossFile(user.getString("skillLevlPic")).delete());
		open(home, R.id.setting_certification_layout, ToCertificationUserFragment.class);
		// Read from the shown fragment's own view, because the form was opened afresh and the
		// activity may still hold the earlier one.
		ViewGroup left = (ViewGroup) shown(home).getView().findViewById(R.id.setting_certification_upload_itemlayout);
		TestServer.idleUntil(() -> left.getChildCount() == 1);
		TestServer.idleFor(300);
		// A photo that fails to load must not leave the loading dialog open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- followed brands ----

	@Test
	public void followedBrandsAreAddedByLetterDeletedAndSaved() throws Exception {
		// Brand selection reads the car database, so it is installed first.
		installCarDatabase();
		TestServer.loginAs(SEED, "abc123");
		MechanicalEngineerHelperActivity home = openMe();
		open(home, R.id.setting_car_btn, AttentionCarFragment.class);
		// The seeded user follows two brands; brands() sorts, so the expected list is in sorted
		// order.
		assertEquals(Arrays.asList("大众", "奥迪"), brands(rows(home, R.id.attention_car_listview, 2)));

		open(home, R.id.attention_car_save_btn, SelectCarBrandFragment.class);
		ListView all = list(home, R.id.lv_cars_type);
		// The full brand list has 14 entries, but the brand to add is not among the drawn rows
		// yet.
		assertEquals(14, all.getAdapter().getCount());
		assertNull(row(all, R.id.tv_car, "现代"));
		View bar = home.findViewById(R.id.fib);
		long now = SystemClock.uptimeMillis();
		// Touches the letter bar at its vertical centre of letter X's band: 'X' minus 'A' is 23,
		// plus 0.5 gives 23.5 of 26 bands, so on a 520-pixel bar the touch lands at 470.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * ('X' - 'A' + 0.5f) / 26, 0));
		TestServer.idleFor(300);
		// After the bar scrolls the list, the wanted brand is among the drawn rows.
		View hyundai = row(all, R.id.tv_car, "现代");
		// Tapping a brand adds it and goes back to the followed list, which the server then holds
		// too.
		all.performItemClick(hyundai, all.getPositionForView(hyundai), 0);
		waitFor(home, AttentionCarFragment.class);
		ListView followed = rows(home, R.id.attention_car_listview, 3);
		assertEquals(Arrays.asList("大众", "奥迪", "现代"), brands(followed));
		assertEquals(Arrays.asList("大众", "奥迪", "现代"), serverBrands());

		barButton(home).performClick();
		// The bar button turns the list into edit mode and relabels itself for finishing.
		assertEquals("完成", ((TextView) barButton(home)).getText().toString());
		// The delete icons appear only after a redraw, hence the wait before tapping one.
		TestServer.idleFor(300);
		row(followed, R.id.tv_car, "大众").findViewById(R.id.img_delete_brand).performClick();
		// Leaving edit mode sends the shortened list to the server.
		barButton(home).performClick();
		awaitServer(Arrays.asList("奥迪", "现代"), MeJobsTest::serverBrands);

		back(home, MeAndSettingsMainFragment.class);
		open(home, R.id.setting_car_btn, AttentionCarFragment.class);
		// Reopening the screen reads the saved list back from the server.
		assertEquals(Arrays.asList("奥迪", "现代"), brands(rows(home, R.id.attention_car_listview, 2)));
	}

	@Test
	public void followedBrandsSentAreWhatIsReadBack() throws Exception {
		installCarDatabase();
		TestServer.loginAs(SEED, "abc123");
		MechanicalEngineerHelperActivity home = openMe();
		open(home, R.id.setting_car_btn, AttentionCarFragment.class);
		// a brand already followed is not added again
		open(home, R.id.attention_car_save_btn, SelectCarBrandFragment.class);
		ListView all = list(home, R.id.lv_cars_type);
		// The first brand in the full list is one already followed; tapping it still returns, but
		// the followed list stays at two.
		assertEquals("奥迪", all.getAdapter().getItem(0));
		tapRow(all, 0);
		waitFor(home, AttentionCarFragment.class);
		ListView followed = rows(home, R.id.attention_car_listview, 2);
		assertEquals(Arrays.asList("大众", "奥迪"), serverBrands());

		// all deleted: none is sent, and a new start reads none back
		barButton(home).performClick();
		for (String brand : new String[] { "大众", "奥迪" }) {
			// Each delete redraws the list, so the looper runs before looking up the next row.
			TestServer.idleFor(300);
			row(followed, R.id.tv_car, brand).findViewById(R.id.img_delete_brand).performClick();
		}
		barButton(home).performClick();
		// Deleting all brands must clear the server's list too, so a later read gets an empty
		// list.
		awaitServer(Collections.emptyList(), MeJobsTest::serverBrands);
		TestServer.freshApp();
		TestServer.loginAs(SEED, "abc123");
		home = openMe();
		open(home, R.id.setting_car_btn, AttentionCarFragment.class);
		// With no brands followed the screen shows its empty layout, and the bar button only
		// answers with a toast.
		assertEquals(View.VISIBLE, home.findViewById(R.id.attention_car_linearlayout).getVisibility());
		barButton(home).performClick();
		assertEquals("暂无关注品牌", ShadowToast.getTextOfLatestToast());
	}

	// ---- about, feedback, system settings ----

	@Test
	public void aboutFeedbackAndSystemSettings() throws Exception {
		TestServer.loginAs(SEED, "abc123");
		MechanicalEngineerHelperActivity home = openMe();
		open(home, R.id.setting_about_layout, SettingAboutFragment.class);
		// The about screen shows the app's version string.
		assertEquals("版本:1.0", text(home, R.id.about_version_textview));
		back(home, MeAndSettingsMainFragment.class);

		open(home, R.id.setting_feedback_layout, UserFeedBackFragment.class);
		barButton(home).performClick();
		// Sending feedback returns to Me with a toast.
		waitFor(home, MeAndSettingsMainFragment.class);
		assertEquals("suggest commit", ShadowToast.getTextOfLatestToast());

		open(home, R.id.setting_setting_layout, SystemSettingFragment.class);
		ImageView wifi = (ImageView) home.findViewById(R.id.wifi_imgbtn);
		// The wifi switch starts off; each tap flips both the stored wifi_state preference and the
		// icon.
		assertEquals(R.drawable.wifi_off, resId(wifi.getDrawable()));
		wifi.performClick();
		assertTrue(Utils.getBooleanSharedPreferences(home, "wifi_state", false));
		assertEquals(R.drawable.wifi_on, resId(wifi.getDrawable()));
		wifi.performClick();
		// The opposite default is passed here so the read proves false was stored, not that the
		// key is missing.
		assertFalse(Utils.getBooleanSharedPreferences(home, "wifi_state", true));

		File cached = new File(home.getCacheDir(), "picture.jpg");
		writePicture(cached, 10, 10);
		home.findViewById(R.id.setting_clear_cache_layout).performClick();
		// Clearing the cache deletes files in the app's cache directory.
		assertFalse(cached.exists());
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		open(home, R.id.setting_update_password_layout, UpdatePasswordFragment.class);
	}

	// ---- the debug screen ----

	@Test
	public void threeQuickTapsOnTheAboutLogoOpenTheDebugSwitches() throws Exception {
		// The debug screen is only reachable with the static flag on; it is reset in finally so
		// later tests run with it off.
		Utils.DEBUG = true;
		try {
			MechanicalEngineerHelperActivity home = openMe();
			open(home, R.id.setting_about_layout, SettingAboutFragment.class);
			View logo = home.findViewById(R.id.iv_logo);
			logo.performClick();
			logo.performClick();
			// Two quick taps then a pause and one more tap do not count as three quick taps, so
			// the about screen stays.
			later(500);
			logo.performClick();
			later(500);
			assertTrue(shown(home) instanceof SettingAboutFragment);
			logo.performClick();
			logo.performClick();
			logo.performClick();
			// Three taps with no pause open the debug screen.
			waitFor(home, DebugFragment.class);

			CheckBox first = (CheckBox) home.findViewById(R.id.frist_use);
			CheckBox need = (CheckBox) home.findViewById(R.id.need_updata);
			CheckBox must = (CheckBox) home.findViewById(R.id.must_updata);
			// On a fresh app only the first-use box starts checked.
			assertTrue(first.isChecked());
			assertFalse(need.isChecked() || must.isChecked() || ((CheckBox) home.findViewById(R.id.login)).isChecked());
			first.performClick();
			need.performClick();
			must.performClick();
			back(home, SettingAboutFragment.class);
			// Going back stores the toggled boxes in their preferences.
			assertFalse(Utils.getBooleanSharedPreferences(home, "first_pref", true));
			assertTrue(Utils.getBooleanSharedPreferences(home, "need_updata", false));
			assertTrue(Utils.getBooleanSharedPreferences(home, "must_updata", false));
		} finally {
			Utils.DEBUG = false;
		}
	}

	// ---- the city table ----

	@Test
	public void cityServiceBuildsTheCityTableFromTheWeatherDatabase() throws Exception {
		SQLiteDatabase weather = SQLiteDatabase.openDatabase(new File("src/main/assets/db_weather.db").getAbsolutePath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> expected = new ArrayList<String>();
		// Builds the expected rows from the weather asset itself, in province then city order, so
		// the test follows the data instead of a fixed list.
		Cursor c = weather.rawQuery("SELECT p.name, c.name FROM citys c JOIN provinces p ON p.id = c.province_id ORDER BY p.id, c.id", null);
		while (c.moveToNext()) {
			// A dotted city name is expected split into city and district: a city stored as a.b in
			// province P gives P|a|b, matching a built row with district b.
			expected.add(c.getString(0) + "|" + c.getString(1).replace('.', '|'));
		}
		c.close();
		weather.close();

		// the database where the app keeps it on a phone
		Utils.DATABASE_PATH = Environment.getDataDirectory() + "/data/com.evlelia.jishibang/databases/jishibangDB.db";
		// started twice, the second time with no storage card: the table is built afresh, not added to
		startCityService();
		// the app's database is not copied to the shared storage
		assertFalse(new File(Environment.getExternalStorageDirectory(), "jishibangDB.db").exists());
		// The second run has no storage card and a different external directory, so any copy would
		// have to go elsewhere.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowEnvironment.setExternalStorageDirectory(new File(RuntimeEnvironment.getApplication().getCacheDir(), "no-card").toPath());
		startCityService();
		// Reads the app's own database at the path set above.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Utils.DATABASE_PATH, null, SQLiteDatabase.OPEN_READONLY);
		List<String> built = new ArrayList<String>();
		c = db.rawQuery("SELECT province_name, city_name, district_name FROM citys ORDER BY id", null);
		while (c.moveToNext()) {
			// A null district leaves the row as province|city, matching expected rows built from
			// undotted names.
			built.add(c.getString(0) + "|" + c.getString(1) + (c.isNull(2) ? "" : "|" + c.getString(2)));
		}
		c.close();
		db.close();
		// Both runs together still give 31 rows, one per weather city, so the second run did not
		// append to the first.
		assertEquals(31, built.size());
		assertEquals(expected, built);
	}
}
