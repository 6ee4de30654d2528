/*
 * Drives the question-and-answer screens end to end under Robolectric: a fresh JsbServer per test,
 * a phone logged in through the real activity, and the static chat cloud cleared between tests.
 * Server helpers build state directly through its JSON API, while phone helpers click views, type
 * text and advance the main looper's clock in step with real time so that server replies and
 * delayed posts both arrive. Pictures are written as files into the picture-store directory or
 * registered with the TestMedia provider, and the other member's phone is simulated with its own
 * AVIMClient. Each test then checks both the screen and the server's record of questions, replies,
 * rewards and points.
 */
package com.evlelia.jishibang;

import static com.evlelia.jishibang.TestServer.installCarDatabase;
import static com.evlelia.jishibang.TestServer.shown;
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.evlelia.jishibang.QuestionAndAnswer.AddquestionCountFragment;
import com.evlelia.jishibang.QuestionAndAnswer.AnswerFragment;
import com.evlelia.jishibang.QuestionAndAnswer.ChatFragment;
import com.evlelia.jishibang.QuestionAndAnswer.LeftTextHolder;
import com.evlelia.jishibang.QuestionAndAnswer.PushQuestionFragment;
import com.evlelia.jishibang.QuestionAndAnswer.QuestionAndAnswerFragment;
import com.evlelia.jishibang.QuestionAndAnswer.QuestionFragment;
import com.evlelia.jishibang.QuestionAndAnswer.QuestionListFragment;
import com.evlelia.jishibang.settings.ToCertificationUserFragment;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.widget.PictureAlertActivity;

import jsbserver.JsbServer;

/** The questions, asking, the detail, answering (votes, accepting) and the conversation. */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {

	/**
	 * The seeded account, which the tests use as the certified mechanic and whose IM id is "1",
	 * its password, and the password every newly registered account gets.
	 */
	private static final String SEED = "13800000001", SEED_PW = "abc123", PW = "pw1234";

	/**
	 * Started in setUp and stopped in tearDown, so each test has its own server.
	 */
	private JsbServer server;

	/** A fresh world each test: server, app, and the chat cloud (question ids start again at 1001). */
	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		TestServer.freshApp();
		// The chat cloud keeps conversations and opened clients in static maps; clearing them by
		// reflection stops one test's conversations and clients leaking into the next.
		for (String[] f : new String[][] { { "IMCloud", "conversations" }, { "AVIMClient", "clients" } }) {
			Field field = Class.forName("com.avos.avoscloud.im.v2." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- the server ----

	private static JSONObject call(String... keyValues) throws Exception {
		// Posts the key/value pairs to the server and parses the reply as JSON.
		return new JSONObject(TestServer.post(TestServer.params(keyValues)));
	}

	/** Registers an account (20 points, not certified); returns its token. */
	private String register(String mobile) throws Exception {
		// The token sits in the registration reply's userInfo object.
		return new JSONObject(TestServer.register(server, mobile, PW)).getJSONObject("userInfo").getString("token");
	}

	private static String token(String mobile, String password) throws Exception {
		return new JSONObject(TestServer.login(mobile, password)).getJSONObject("userInfo").getString("token");
	}

	/** Asks through the server; returns the new question's id. */
	private static String ask(String token, String text, int reward, String imageUrls) throws Exception {
		// The server's reply to the submit call is ignored; the id is read back instead from the
		// question list.
		call("method", "jsb.api.submitQuestion", "sessionKey", token, "description", text, "brand", "大众",
				"reward", String.valueOf(reward), "imageUrls", imageUrls);
		// Relies on the list putting the newest question first, so entry 0 is the one just asked.
		return call("method", "jsb.api.listQuestion").getJSONArray("questionList").getJSONObject(0).getString("questionId");
	}

	private static int points(String userId) throws Exception {
		// Points are the integral field of the user's public info.
		return call("method", "jsb.api.getSimpleUserInfo", "userId", userId).getJSONObject("userInfo").getInt("integral");
	}

	private static JSONObject detail(String questionId) throws Exception {
		return call("method", "jsb.api.questionDetail", "questionId", questionId);
	}

	private static JSONArray replies(String questionId) throws Exception {
		return call("method", "jsb.api.listReply", "questionId", questionId).getJSONArray("replyList");
	}

	// ---- the phone ----

	/** Lets the time pass on the main looper's clock as well, so delayed posts run. */
	private static void pass(long millis) throws Exception {
		// Steps 20 ms at a time, advancing the looper clock and sleeping the same amount, so
		// background threads get real time between looper steps; pass(300) makes 15 steps, and any
		// remainder is rounded up to a whole step.
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** Lets time pass until the condition holds (20 s at most), then a little more for what follows from it. */
	private static void until(Callable<Boolean> done) throws Exception {
		// At most 1000 steps of 20 ms, 20 s in all, and it stops early once the condition holds.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			pass(20);
		}
		// Fails the test when the time ran out before the condition held.
		assertTrue(done.call());
		pass(300);
	}

	/** Waits until the screen shows a fragment of this class. */
	private static void waitFor(final MechanicalEngineerHelperActivity home, final Class<?> cls) throws Exception {
		// The view check matters because a fragment can be current before its view has been
		// created.
		until(() -> cls.isInstance(shown(home)) && shown(home).getView() != null);
	}

	/** Logs in as LoginFragment does (user kept, IM client opened) and opens the home screen. */
	private static MechanicalEngineerHelperActivity logIn(String mobile, String password) throws Exception {
		// Resets the app first so no user or client from an earlier login remains.
		TestServer.freshApp();
		UserInfo user = TestServer.loginAs(mobile, password);
		// The callback is empty; opening is left to finish during the pass after the home screen
		// starts.
		AVIClientManager.getInstance().getClient(user.userId, new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVIMException e) {
			}
		});
		MechanicalEngineerHelperActivity home = TestServer.startHome();
		pass(200);
		return home;
	}

	private static View view(MechanicalEngineerHelperActivity home, int id) {
		// Looks only inside the fragment now shown, so ids that occur on several screens resolve
		// to the current one.
		return shown(home).getView().findViewById(id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void type(MechanicalEngineerHelperActivity home, int id, String text) {
		((TextView) view(home, id)).setText(text);
	}

	private static void commit(MechanicalEngineerHelperActivity home, long wait) throws Exception {
		// Every screen here submits through the same action bar button, and the wait lets the
		// result arrive.
		home.getActionBar().getCustomView().findViewById(R.id.action_bar_msgbtn).performClick();
		pass(wait);
	}

	/** The GlobalDialog on show: its message, and which of its buttons are shown. */
	private static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as none, so callers can wait with until(() -> dialog() !=
		// null).
		if (d == null || !d.isShowing()) {
			return null;
		}
		// Each visible button adds "|" and its text, ok before cancel: a dialog whose only visible
		// button is ok gives "请填写正确的品牌信息！|知道了".
		String shown = "";
		for (int id : new int[] { R.id.ok_btn, R.id.cancel_btn }) {
			if (d.findViewById(id).getVisibility() == View.VISIBLE) {
				shown += "|" + text(d.getWindow().getDecorView(), id);
			}
		}
		return text(d.getWindow().getDecorView(), R.id.message_text) + shown;
	}

	private static void dialogButton(int id) throws Exception {
		// Clicks a button of the latest dialog and then lets what it starts run.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		pass(300);
	}

	/** The Q&A tab's list (row i at position i + 1, below the refresh header). */
	private static ListView questions(final MechanicalEngineerHelperActivity home) throws Exception {
		// Switches to the Q&A tab before waiting for its list.
		home.findViewById(R.id.establish_btn).performClick();
		return listed(home);
	}

	/** The Q&A list once it shows its questions. */
	private static ListView listed(final MechanicalEngineerHelperActivity home) throws Exception {
		// A count above 1 means at least one question has arrived, since position 0 is always the
		// header.
		until(() -> shown(home) instanceof QuestionAndAnswerFragment && ((ListView) view(home, android.R.id.list)).getAdapter() != null
				&& ((ListView) view(home, android.R.id.list)).getAdapter().getCount() > 1);
		return (ListView) view(home, android.R.id.list);
	}

	private static String rows(ListView list) {
		String rows = "";
		// Starts at 1 to skip the refresh header.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View reward = row.findViewById(R.id.reward_text);
			// The reward text is added with "+" only when shown, so an unrewarded question gives
			// "问题11," and a rewarded one "问题12+悬赏5积分,".
			rows += text(row, R.id.answer_message_top) + (reward.getVisibility() == View.VISIBLE ? "+" + text(row, R.id.reward_text) : "") + ",";
		}
		return rows;
	}

	/** Opens the detail of the list's row i. */
	private static View openRow(final MechanicalEngineerHelperActivity home, ListView list, int i) throws Exception {
		// Position i + 1 skips the header.
		list.performItemClick(null, i + 1, 0);
		// The detail fragment may show before its data; a non-empty question text means the detail
		// has loaded.
		until(() -> shown(home) instanceof QuestionListFragment && text(shown(home).getView(), R.id.question_message).length() > 0);
		pass(300);
		return shown(home).getView();
	}

	/** Lays the list out at once, as a frame does; each layout tells its scroll listener where it is. */
	private static void layOut(ListView list) {
		list.requestLayout();
		// Measures at the list's current size and lays it out in place, so only the scroll
		// position feeds the listener.
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point and time, which the view takes as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	// ---- pictures: files, the OSS store and the phone's media store ----

	/** A picture already stored in the OSS stand-in; returns its address. */
	private static String storedPicture(String key) throws Exception {
		// Files under oss/jishibang in the files directory are what the picture store serves, so
		// writing one makes the returned address fetchable; the picture is 64 by 48.
		writePicture(new File(RuntimeEnvironment.getApplication().getFilesDir(), "oss/jishibang/" + key), 64, 48);
		return "http://jishibang.oss-cn-beijing.aliyuncs.com/" + key;
	}

	/** Adds a picture on the ask screen: taken with the camera (name null), or picked by name in the gallery. */
	private static void addPicture(MechanicalEngineerHelperActivity home, String name) throws Exception {
		addPicture(home, name, 64, 600);
	}

	/** Adds a picture this wide (4:3), then lets this much time pass. */
	private static void addPicture(MechanicalEngineerHelperActivity home, String name, int width, long wait) throws Exception {
		// A null name means the camera path; any other name goes through the gallery.
		boolean camera = name == null;
		GridView grid = (GridView) view(home, R.id.img_grid);
		// The last cell of the grid is the add cell, which opens the source dialog.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		ShadowDialog.getLatestDialog().findViewById(camera ? R.id.cameraupload_btn : R.id.localupload_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		Intent result = null;
		if (camera) {
			// The camera writes straight to the file named in EXTRA_OUTPUT, and its result carries
			// no data; a width of 64 gives a 64 by 48 picture.
			writePicture(new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, width * 3 / 4);
		} else {
			// The gallery path needs the content address to resolve to a file, so TestMedia learns
			// the mapping before the result is delivered with that address.
			Uri picked = Uri.parse("content://media/external/images/media/" + name);
			File file = new File(home.getCacheDir(), name + ".jpg");
			writePicture(file, width, width * 3 / 4);
			TestMedia.pictures.put(picked, file.getPath());
			result = new Intent().setData(picked);
		}
		// Hands the result back as if the picked activity had finished with RESULT_OK.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
		pass(wait);
	}

	/** The width of the picture that the ask screen's grid shows in cell i. */
	private static int cellWidth(MechanicalEngineerHelperActivity home, int i) {
		GridView grid = (GridView) view(home, R.id.img_grid);
		// Builds cell i afresh from the adapter and reads the size of the bitmap it shows, not the
		// cell's on-screen size.
		View cell = grid.getAdapter().getView(i, null, grid).findViewById(R.id.img);
		return ((BitmapDrawable) ((android.widget.ImageView) cell).getDrawable()).getBitmap().getWidth();
	}

	// ---- the chat cloud, as the other member's phone uses it ----

	/** The conversations of the question that have these members. */
	private static List<AVIMConversation> conversations(String questionId, String... members) throws Exception {
		final Object[] result = new Object[1];
		// Queries as the last member's client, which plays the other phone.
		AVIMClient phone = AVIMClient.getInstance(members[members.length - 1]);
		phone.getQuery().whereEqualTo("questionId", questionId).withMembers(Arrays.asList(members))
				.findInBackground(new AVIMConversationQueryCallback() {
					@Override
					public void done(List<AVIMConversation> convs, AVIMException e) {
						result[0] = convs;
					}
				});
		// The result is read after a fixed 100 ms, so it is null if the query has not answered by
		// then.
		pass(100);
		@SuppressWarnings("unchecked")
		List<AVIMConversation> list = (List<AVIMConversation>) result[0];
		return list;
	}

	private static List<AVIMMessage> messages(AVIMConversation conv) throws Exception {
		final Object[] result = new Object[1];
		// Asks for up to 100 of the conversation's messages; the list index follows the order the
		// cloud returns them in.
		conv.queryMessages(100, new AVIMMessagesQueryCallback() {
			@Override
			public void done(List<AVIMMessage> list, AVIMException e) {
				result[0] = list;
			}
		});
		pass(100);
		@SuppressWarnings("unchecked")
		List<AVIMMessage> list = (List<AVIMMessage>) result[0];
		return list;
	}

	private static void send(AVIMConversation conv, String text) throws Exception {
		AVIMTextMessage message = new AVIMTextMessage();
		message.setText(text);
		// A send error fails the test inside the callback.
		conv.sendMessage(message, new AVIMConversationCallback() {
			@Override
			public void done(AVIMException e) {
				assertNull(e);
			}
		});
		pass(100);
	}

	private static String text(AVIMMessage message) {
		return ((AVIMTextMessage) message).getText();
	}

	// ---- the question list ----

	/** The avatar a row shows: 0 for a downloaded picture, else the drawable resource. */
	private static int avatar(ListView list, int i) {
		// Row i sits at position i + 1 below the header.
		View row = list.getAdapter().getView(i + 1, null, list);
		// Any drawable not created from the default icon resource, such as a downloaded picture,
		// counts as 0.
		return shadowOf(((android.widget.ImageView) row.findViewById(R.id.user_img)).getDrawable()).getCreatedFromResId() == R.drawable.icon_me_normal
				? R.drawable.icon_me_normal : 0;
	}

	@Test
	public void questionsShowTenThenMoreOnScroll() throws Exception {
		String token = token(SEED, SEED_PW);
		call("method", "jsb.api.updateUserInfo", "sessionKey", token, "userName", "老张", "imageUrl", storedPicture("face.jpg"));
		String other = register("13900000009");
		for (int i = 1; i <= 12; i++) {
			ask(i % 2 == 0 ? token : other, "问题" + i, i % 4 == 0 ? 5 : 0, null);
		}
		MechanicalEngineerHelperActivity home = logIn(SEED, SEED_PW);
		// The first page holds ten questions, 问题12 down to 问题3, newest first.
		final ListView list = questions(home);
		assertEquals("问题12+悬赏5积分,问题11,问题10,问题9,问题8+悬赏5积分,问题7,问题6,问题5,问题4+悬赏5积分,问题3,", rows(list));
		// Row 0 is 问题12, asked by the seed whose picture was stored, so it shows a download; row
		// 1, from the account with no picture, shows the default icon.
		assertEquals(0, avatar(list, 0));
		assertEquals(R.drawable.icon_me_normal, avatar(list, 1));
		// Scrolling to the last position and laying out makes the scroll listener see the bottom
		// of the list.
		list.setSelection(list.getAdapter().getCount() - 1);
		layOut(list);
		layOut(list); // still at the bottom before the next page arrives: it is asked for once
		// Thirteen items are the header plus all twelve questions, so the second page added the
		// last two.
		until(() -> list.getAdapter().getCount() == 13);
		assertTrue(rows(list).endsWith("问题3,问题2,问题1,"));
		assertEquals(13, list.getAdapter().getCount());
	}

	// ---- asking ----

	@Test
	public void askWithPicturesFromTheHomePopup() throws Exception {
		// The car database lets the ask screen check the brand; the media provider serves gallery
		// picks.
		installCarDatabase();
		Robolectric.buildContentProvider(TestMedia.class).create("media");
		register("13900000001");
		MechanicalEngineerHelperActivity home = logIn("13900000001", PW);
		view(home, R.id.actionbar_camera_ibtn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ask_btn).performClick();
		waitFor(home, QuestionFragment.class);
		// A new account starts with 20 points.
		assertEquals("当前积分：20", text(shown(home).getView(), R.id.integral_text));
		type(home, R.id.question_messgae, "冷车启动抖动");
		// "大宗" is not a known brand, so submitting is refused with a dialog.
		type(home, R.id.cartype_edit, "大宗");
		type(home, R.id.count_edit, "12");
		commit(home, 300);
		assertEquals("请填写正确的品牌信息！|知道了", dialog());
		dialogButton(R.id.ok_btn);
		type(home, R.id.cartype_edit, "大众");
		addPicture(home, null);
		addPicture(home, "p1");
		addPicture(home, null);
		// Three pictures plus the add cell.
		assertEquals(4, ((GridView) view(home, R.id.img_grid)).getAdapter().getCount());
		// the picture store fails, then the network: each time the user is told and can submit again
		File bucket = TestServer.blockPictureStore(home); // uploads fail
		commit(home, 0);
		// The failure is reported as a toast, and no dialog is left open, so the user can submit
		// again.
		until(() -> "提交失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Deleting the file returned by blockPictureStore lets uploads through again.
		assertTrue(bucket.delete());
		ShadowToast.reset();
		String address = System.getProperty("jsb.server");
		commit(home, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the balance check has left
		// Pointing the server address at an unused port makes the submit request itself fail once
		// the pictures are stored.
		System.setProperty("jsb.server", "http://127.0.0.1:1");
		until(() -> "提交失败！".equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("jsb.server", address);
		// Neither failed attempt created a question on the server.
		assertEquals(0, call("method", "jsb.api.listQuestion").getJSONArray("questionList").length());
		commit(home, 0);
		waitFor(home, PushQuestionFragment.class);
		assertEquals("冷车启动抖动", text(shown(home).getView(), R.id.answer_message));
		JSONObject q = call("method", "jsb.api.listQuestion").getJSONArray("questionList").getJSONObject(0);
		assertEquals("大众", q.getString("brand"));
		assertEquals("12", q.getString("reward"));
		// All three pictures reached the question, and each address's last path segment names a
		// file that exists in the picture store.
		JSONArray images = detail(q.getString("questionId")).getJSONArray("imageList");
		assertEquals(3, images.length());
		for (int i = 0; i < 3; i++) {
			String key = Uri.parse(images.getString(i)).getLastPathSegment();
			assertTrue(new File(home.getFilesDir(), "oss/jishibang/" + key).length() > 0);
		}
		// 20 points minus the 12 offered leaves 8, both on the server and in the user kept on the
		// phone.
		assertEquals(8, points(UserInfo.getInstance(home).userId));
		assertEquals("8", UserInfo.getInstance(home).integral);
		// Waits on the push screen for 5.5 s before going back to the list.
		pass(5500);
		view(home, R.id.back_btn).performClick();
		assertTrue(rows(listed(home)).startsWith("冷车启动抖动+悬赏12积分,"));
	}

	// ---- the detail ----

	@Test
	public void detailShowsPicturesAndTakesFollowUpsAndReward() throws Exception {
		String asker = register("13900000002");
		// The two pictures are passed as one comma-separated string of addresses.
		String id = ask(asker, "发动机抖动", 10, storedPicture("q1.jpg") + "," + storedPicture("q2.jpg"));
		// Two replies, from the seed and from a new account; their conversation ids "c1" and "c2"
		// do not exist in the chat cloud.
		call("method", "jsb.api.submitReply", "sessionKey", token(SEED, SEED_PW), "questionId", id,
				"conversationId", "c1", "replyContent", "检查点火线圈");
		call("method", "jsb.api.submitReply", "sessionKey", register("13900000010"), "questionId", id,
				"conversationId", "c2", "replyContent", "看看喷油嘴");
		final MechanicalEngineerHelperActivity home = logIn("13900000002", PW);
		View detail = openRow(home, questions(home), 0);
		assertEquals("发动机抖动", text(detail, R.id.question_message));
		assertEquals("悬赏10积分", text(detail, R.id.count_text));
		assertEquals("大众", text(detail, R.id.tag_text));
		assertEquals("2个回答", text(detail, R.id.answer_count));
		// The asker cannot answer their own question.
		assertEquals(View.GONE, detail.findViewById(R.id.goto_answer).getVisibility());
		ListView answers = (ListView) detail.findViewById(R.id.answer_list_view);
		assertEquals("检查点火线圈", text(answers.getChildAt(0), R.id.answer_message));
		assertEquals("看看喷油嘴", text(answers.getChildAt(1), R.id.answer_message));
		GridView pictures = (GridView) detail.findViewById(R.id.question_img_list_view);
		assertEquals(2, pictures.getAdapter().getCount());
		// Opening the second picture starts the large-picture activity, which is then built from
		// that same intent to check it shows something.
		pictures.performItemClick(null, 1, 0);
		Intent large = shadowOf(home).getNextStartedActivity();
		assertEquals(PictureAlertActivity.class.getName(), large.getComponent().getClassName());
		PictureAlertActivity picture = Robolectric.buildActivity(PictureAlertActivity.class, large).setup().get();
		assertNotNull(((android.widget.ImageView) picture.findViewById(R.id.picture_alert_iv)).getDrawable());

		detail.findViewById(R.id.add_question).performClick();
		waitFor(home, QuestionFragment.class);
		// A follow-up carries no reward, so the reward field is hidden.
		assertEquals(View.GONE, view(home, R.id.count_layout).getVisibility());
		commit(home, 300);
		assertEquals("请填写问题内容！|知道了", dialog());
		dialogButton(R.id.ok_btn);
		type(home, R.id.question_messgae, "换过火花塞了");
		commit(home, 0);
		// The detail is reopened from the list to see the follow-up the server now holds.
		detail = openRow(home, listed(home), 0);
		ListView adds = (ListView) detail.findViewById(R.id.add_question_list_view);
		assertEquals(View.VISIBLE, adds.getVisibility());
		assertEquals("换过火花塞了", text(adds.getChildAt(0), R.id.message));

		detail.findViewById(R.id.add_count).performClick();
		waitFor(home, AddquestionCountFragment.class);
		// 20 points minus the 10 offered leaves 10.
		until(() -> "当前积分：10".equals(text(shown(home).getView(), R.id.integral_text)));
		// Submitting with an empty count returns to the detail and leaves the reward unchanged.
		commit(home, 0); // an empty count adds nothing
		waitFor(home, QuestionListFragment.class);
		assertEquals("悬赏10积分", text(shown(home).getView(), R.id.count_text));
		assertEquals("10", detail(id).getJSONObject("question").getString("reward"));
		view(home, R.id.add_count).performClick();
		waitFor(home, AddquestionCountFragment.class);
		type(home, R.id.count_edit, "5");
		commit(home, 0);
		waitFor(home, QuestionListFragment.class);
		// 10 plus 5 makes 15, and the asker's points drop from 10 to 5.
		assertEquals("悬赏15积分", text(shown(home).getView(), R.id.count_text));
		assertEquals("15", detail(id).getJSONObject("question").getString("reward"));
		assertEquals(5, points(UserInfo.getInstance(home).userId));

		// an answer whose conversation is not found (yet): send does nothing, and back leaves
		((ListView) view(home, R.id.answer_list_view)).performItemClick(null, 0, 0);
		// The chat screen opens for reply "c1", whose conversation is missing from the chat cloud.
		waitFor(home, ChatFragment.class);
		type(home, R.id.input_bottom_bar_et_content, "还在抖");
		view(home, R.id.input_bottom_bar_btn_send).performClick();
		pass(400);
		home.onBackPressed();
		waitFor(home, QuestionListFragment.class);
		// Nothing sent means no last question was recorded on the reply.
		assertEquals("", replies(id).getJSONObject(0).getString("lastAsk"));
	}

	// ---- answering: votes and accepting ----

	@Test
	public void answerThenVoteAndAccept() throws Exception {
		String asker = register("13900000003");
		// The asker is the first account registered on this server, which in the chat cloud is
		// member "1000"; the seed answers as "1".
		String id = ask(asker, "变速箱顿挫", 10, null);
		MechanicalEngineerHelperActivity home = logIn(SEED, SEED_PW);
		View detail = openRow(home, questions(home), 0);
		detail.findViewById(R.id.goto_answer).performClick();
		waitFor(home, AnswerFragment.class);
		assertEquals("变速箱顿挫", text(shown(home).getView(), R.id.answer_message));
		// An empty answer is refused with a dialog.
		commit(home, 300);
		assertEquals("请填写问题内容！|知道了", dialog());
		dialogButton(R.id.ok_btn);
		type(home, R.id.answer_edit, "先做自适应学习");
		commit(home, 0);
		waitFor(home, QuestionListFragment.class);
		until(() -> ((ListView) view(home, R.id.answer_list_view)).getChildCount() > 0);
		ListView answers = (ListView) view(home, R.id.answer_list_view);
		assertEquals("先做自适应学习", text(answers.getChildAt(0), R.id.answer_message));
		JSONObject reply = replies(id).getJSONObject(0);
		// Answering created one conversation for this question between asker and answerer, whose
		// id is stored on the reply and whose first message is the answer text.
		List<AVIMConversation> convs = conversations(id, "1000", "1");
		assertEquals(1, convs.size());
		assertEquals(reply.getString("conversationId"), convs.get(0).getConversationId());
		assertEquals("先做自适应学习", text(messages(convs.get(0)).get(0)));

		MechanicalEngineerHelperActivity phone = logIn("13900000003", PW);
		// The asker's phone, logged in after the answerer's.
		detail = openRow(phone, questions(phone), 0);
		// the asker answers in the one-message conversation: the answer is its last reply
		((ListView) detail.findViewById(R.id.answer_list_view)).performItemClick(null, 0, 0);
		waitFor(phone, ChatFragment.class);
		type(phone, R.id.input_bottom_bar_et_content, "多少公里了");
		view(phone, R.id.input_bottom_bar_btn_send).performClick();
		pass(400);
		phone.onBackPressed();
		// Going back records the asker's message as the reply's last question, and the answer
		// stays its last reply.
		until(() -> replies(id).getJSONObject(0).getString("lastAsk").length() > 0);
		assertEquals("先做自适应学习", replies(id).getJSONObject(0).getString("lastReply"));
		waitFor(phone, QuestionListFragment.class);
		until(() -> ((ListView) view(phone, R.id.answer_list_view)).getChildCount() > 0);
		final ListView first = (ListView) view(phone, R.id.answer_list_view);
		// a touch the list cancels (the user scrolls on) is no vote
		View down = first.getChildAt(0).findViewById(R.id.answer_down_layout);
		long t = SystemClock.uptimeMillis();
		down.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		down.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		pass(500);
		assertEquals(0, replies(id).getJSONObject(0).getInt("downNum"));
		touch(first.getChildAt(0).findViewById(R.id.answer_up_layout));
		// The up count on the row reaches 1 once the server accepted the vote.
		until(() -> "1".equals(text(first.getChildAt(0), R.id.answer_up_btn)));
		// the row now shows a voted answer: touching it sends nothing
		touch(first.getChildAt(0).findViewById(R.id.answer_up_layout));
		pass(500);
		assertNull(dialog());
		// opened again, the list lets a vote go: the server refuses it
		phone.onBackPressed();
		// Reopening the detail builds the rows anew, and they no longer block a second vote.
		final ListView voted = (ListView) openRow(phone, listed(phone), 0).findViewById(R.id.answer_list_view);
		touch(voted.getChildAt(0).findViewById(R.id.answer_up_layout));
		until(() -> dialog() != null);
		// The refusal shows a dialog with only its ok button.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).getVisibility());
		dialogButton(R.id.ok_btn);
		// The refused vote left the count at 1.
		assertEquals(1, replies(id).getJSONObject(0).getInt("upNum"));

		voted.getChildAt(0).findViewById(R.id.accept_button).performClick();
		// Accepting asks for confirmation first.
		assertEquals("确定已找到满意的答案了吗？|是的|再看看", dialog());
		dialogButton(R.id.ok_btn);
		until(() -> voted.getChildAt(0).findViewById(R.id.accept_icon).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, voted.getChildAt(0).findViewById(R.id.accept_button).getVisibility());
		assertEquals(View.GONE, view(phone, R.id.add_count).getVisibility());
		// State 2 is what the server records for the accepted reply; the answerer ("1") has 110
		// points.
		assertEquals(2, replies(id).getJSONObject(0).getInt("state"));
		assertEquals(110, points("1"));
	}

	// ---- the conversation ----

	/** Chat texts in the screen's order; "<" for a row on the left (the other member's). */
	private static String chat(RecyclerView rv) {
		String rows = "";
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
		// Each position gets a fresh holder bound by the adapter, so the text is read without the
		// list laying out.
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(i));
			adapter.bindViewHolder(h, i);
			// Left and right rows are read through the same content view id; the holder type alone
			// sets the "<" mark.
			rows += (h instanceof LeftTextHolder ? "<" : "") + text(h.itemView, R.id.chat_right_text_tv_content) + ",";
		}
		return rows;
	}

	@Test
	public void conversationBetweenAskerAndAnswerer() throws Exception {
		// The asker is member "1000" and the seed, as answerer, is "1".
		String asker = register("13900000004");
		final String id = ask(asker, "空调不制冷", 0, null);
		// the answerer's phone: a conversation of the question, six messages, the reply on the server
		AVIMClient answerer = AVIMClient.getInstance("1");
		answerer.open(new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVIMException e) {
			}
		});
		Map<String, Object> attributes = new HashMap<String, Object>();
		// The questionId attribute is what ties the conversation to the question when it is
		// queried.
		attributes.put("questionId", id);
		final AVIMConversation[] created = new AVIMConversation[1];
		answerer.createConversation(Arrays.asList("1000", "1"), "空调不制冷", attributes, false, false,
				new AVIMConversationCreatedCallback() {
					@Override
					public void done(AVIMConversation conv, AVIMException e) {
						created[0] = conv;
					}
				});
		pass(100);
		AVIMConversation conv = created[0];
		for (int i = 1; i <= 6; i++) {
			send(conv, "答" + i);
		}
		// The reply points at the conversation just made, so opening the answer in the app loads
		// it.
		call("method", "jsb.api.submitReply", "sessionKey", token(SEED, SEED_PW), "questionId", id,
				"conversationId", conv.getConversationId(), "replyContent", "答1");

		MechanicalEngineerHelperActivity home = logIn("13900000004", PW);
		View detail = openRow(home, questions(home), 0);
		((ListView) detail.findViewById(R.id.answer_list_view)).performItemClick(null, 0, 0);
		waitFor(home, ChatFragment.class);
		final RecyclerView rv = (RecyclerView) view(home, R.id.fragment_chat_rv_chat);
		// The first load shows the question's text followed by the five latest messages, so 答1 is
		// left out.
		until(() -> rv.getAdapter().getItemCount() == 6);
		assertEquals("空调不制冷,<答2,<答3,<答4,<答5,<答6,", chat(rv));
		rv.scrollToPosition(0);
		pass(200);
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(home, R.id.fragment_chat_srl_pullrefresh);
		long t = SystemClock.uptimeMillis();
		// A downward drag from y 10 to 600 in 20-pixel steps, starting at the top of the chat,
		// starts the refresh.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 20; y <= 600; y += 20) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 600, 0));
		assertTrue(refresh.isRefreshing());
		// the spinner's animation, whose end calls the listener, does not run without drawing
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
		pass(300);
		assertFalse(refresh.isRefreshing());
		// Refreshing loaded the earlier message, 答1, above the rest.
		assertEquals("空调不制冷,<答1,<答2,<答3,<答4,<答5,<答6,", chat(rv));

		// Sending with an empty input adds nothing: the count stays at the question plus six
		// messages.
		view(home, R.id.input_bottom_bar_btn_send).performClick();
		pass(400);
		assertEquals(7, rv.getAdapter().getItemCount());
		type(home, R.id.input_bottom_bar_et_content, "压力正常吗");
		view(home, R.id.input_bottom_bar_btn_send).performClick();
		pass(400);
		send(conv, "查一下冷媒");
		assertTrue(chat(rv).endsWith("<答6,压力正常吗,<查一下冷媒,"));
		List<AVIMMessage> stored = messages(conv);
		// Index 6 is the seventh message, sent from the asker's phone as member "1000".
		assertEquals("压力正常吗", text(stored.get(6)));
		assertEquals("1000", stored.get(6).getFrom());

		home.onBackPressed();
		// Leaving the chat stores the latest message from each side on the reply.
		until(() -> replies(id).getJSONObject(0).getString("lastReply").length() > 0);
		JSONObject reply = replies(id).getJSONObject(0);
		assertEquals("查一下冷媒", reply.getString("lastReply"));
		assertEquals("压力正常吗", reply.getString("lastAsk"));
	}

	// ---- the rules ----

	@Test
	public void pagingRefreshAndTheRewardTab() throws Exception {
		String token = token(SEED, SEED_PW);
		// Question i gets rewards[i - 1], so 问题1 has 8, 问题3 and 问题6 have 5 and 问题9 has 3.
		int[] rewards = { 8, 0, 5, 0, 0, 5, 0, 0, 3, 0, 0, 0 };
		for (int i = 1; i <= 12; i++) {
			ask(token, "问题" + i, rewards[i - 1], null);
			if (i == 3) {
				Thread.sleep(1100); // 问题6 a second newer than 问题3, both rewarded 5
			}
		}
		MechanicalEngineerHelperActivity home = logIn(SEED, SEED_PW);
		final ListView list = questions(home);
		// Position 10 is the last of the first ten rows, and it shows the more-history footer.
		View more = list.getAdapter().getView(10, null, list).findViewById(R.id.add_history);
		assertEquals(View.VISIBLE, more.getVisibility());
		view(home, R.id.reward).performClick();
		pass(200);
		// The reward tab shows only rewarded questions already loaded, highest reward first and
		// newer first on ties; 问题1 is not on the first page.
		assertEquals("问题6+悬赏5积分,问题3+悬赏5积分,问题9+悬赏3积分,", rows(list));

		view(home, R.id.wait_answer).performClick();
		pass(200);
		list.setSelection(list.getAdapter().getCount() - 1);
		// Loading the second page on the wait-answer tab gives 13 items, header included.
		until(() -> list.getAdapter().getCount() == 13);
		view(home, R.id.reward).performClick();
		pass(200);
		// With all questions loaded, 问题1 with 8 points leads the reward tab.
		assertEquals("问题1+悬赏8积分,问题6+悬赏5积分,问题3+悬赏5积分,问题9+悬赏3积分,", rows(list));
		view(home, R.id.wait_answer).performClick();
		pass(200);
		list.setSelection(list.getAdapter().getCount() - 1);
		// On the last row of a fully loaded list the footer is hidden.
		until(() -> list.getAdapter().getView(12, null, list).findViewById(R.id.add_history).getVisibility() == View.GONE);
		assertEquals(13, list.getAdapter().getCount());

		ask(token, "问题13", 0, null);
		list.setSelection(0);
		pass(200);
		long t = SystemClock.uptimeMillis();
		// A drag down from y 10 to 450 in 30-pixel steps at the top of the list pulls to refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 450; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 450, 0));
		// A refresh loads the first page again, so the list goes back to the header plus ten rows,
		// 问题13 first.
		until(() -> list.getAdapter().getCount() == 11);
		assertTrue(rows(list).startsWith("问题13,问题12,问题11,"));
		more = list.getAdapter().getView(10, null, list).findViewById(R.id.add_history);
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void pointsAreCheckedBeforeTheyAreSpent() throws Exception {
		installCarDatabase();
		register("13900000005");
		MechanicalEngineerHelperActivity home = logIn("13900000005", PW);
		home.findViewById(R.id.establish_btn).performClick();
		waitFor(home, QuestionAndAnswerFragment.class);
		view(home, R.id.question_btn).performClick();
		waitFor(home, QuestionFragment.class);
		type(home, R.id.question_messgae, "刹车异响");
		// 25 points are offered with only 20, so the balance check refuses before anything is
		// sent.
		type(home, R.id.cartype_edit, "奥迪");
		type(home, R.id.count_edit, "25");
		commit(home, 0);
		until(() -> dialog() != null);
		assertEquals("现有积分不足哦，亲！|知道了", dialog());
		dialogButton(R.id.ok_btn);
		// The refused offer created no question.
		assertEquals(0, call("method", "jsb.api.listQuestion").getJSONArray("questionList").length());
		type(home, R.id.count_edit, "20");
		// Offering all 20 points is allowed and leaves 0.
		commit(home, 0);
		waitFor(home, PushQuestionFragment.class);
		String id = call("method", "jsb.api.listQuestion").getJSONArray("questionList").getJSONObject(0).getString("questionId");
		pass(5500);
		view(home, R.id.back_btn).performClick();
		View detail = openRow(home, listed(home), 0);
		detail.findViewById(R.id.add_count).performClick();
		waitFor(home, AddquestionCountFragment.class);
		type(home, R.id.count_edit, "1");
		// One more point with none left is refused, and the reward stays 20.
		commit(home, 0);
		until(() -> dialog() != null);
		assertEquals("现有积分不足哦，亲！|知道了", dialog());
		dialogButton(R.id.ok_btn);
		assertEquals("20", detail(id).getJSONObject("question").getString("reward"));

		home.getActionBar().getCustomView().findViewById(R.id.action_bar_back).performClick();
		waitFor(home, QuestionListFragment.class);
		home.onBackPressed();
		waitFor(home, QuestionAndAnswerFragment.class);
		view(home, R.id.question_btn).performClick();
		waitFor(home, QuestionFragment.class);
		type(home, R.id.question_messgae, "没有积分也能问");
		type(home, R.id.cartype_edit, "奥迪");
		// No count at all posts with a reward of "0", so a user without points can still ask.
		commit(home, 0);
		waitFor(home, PushQuestionFragment.class);
		JSONObject q = call("method", "jsb.api.listQuestion").getJSONArray("questionList").getJSONObject(0);
		assertEquals("没有积分也能问", q.getString("description"));
		assertEquals("0", q.getString("reward"));
		assertEquals(0, points(UserInfo.getInstance(home).userId));
	}

	@Test
	public void askTakesNineDifferentPicturesAtMost() throws Exception {
		Robolectric.buildContentProvider(TestMedia.class).create("media");
		register("13900000011");
		MechanicalEngineerHelperActivity home = logIn("13900000011", PW);
		home.findViewById(R.id.establish_btn).performClick();
		waitFor(home, QuestionAndAnswerFragment.class);
		view(home, R.id.question_btn).performClick();
		waitFor(home, QuestionFragment.class);
		// two picked one right after the other, the larger first: the grid keeps their order
		addPicture(home, "p1", 4000, 0);
		addPicture(home, "p2", 64, 3000);
		// The grid keeps pick order even though the larger picture finishes later; it shows p1 375
		// wide and p2 48 wide.
		assertEquals(375, cellWidth(home, 0));
		assertEquals(48, cellWidth(home, 1));
		for (int i = 3; i <= 8; i++) {
			addPicture(home, "p" + i);
		}
		// p3 is already in the grid, so adding it again is refused with a toast.
		addPicture(home, "p3");
		assertEquals("该图片已添加！", ShadowToast.getTextOfLatestToast());
		addPicture(home, null);
		GridView grid = (GridView) view(home, R.id.img_grid);
		// Nine pictures plus the add cell.
		assertEquals(10, grid.getAdapter().getCount());
		// Position 9 is the add cell, which with nine pictures shows a toast instead of the source
		// dialog.
		grid.performItemClick(null, 9, 0);
		assertEquals("最多只能添加九张图片", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Tapping a picture cell offers to remove it, leaving eight pictures and the add cell.
		grid.performItemClick(null, 4, 0);
		assertEquals("确定删除这张图片？|确定|取消", dialog());
		dialogButton(R.id.ok_btn);
		assertEquals(9, grid.getAdapter().getCount());
	}

	@Test
	public void answeringNeedsALoginAndACertifiedMechanic() throws Exception {
		String asker = register("13900000006");
		String other = register("13900000007");
		ask(asker, "机油灯常亮", 0, null);
		// With the app reset and no login, the home screen runs as a visitor.
		TestServer.freshApp();
		MechanicalEngineerHelperActivity home = TestServer.startHome();
		ListView list = questions(home);
		view(home, R.id.question_btn).performClick();
		assertEquals("需要登陆才能提问哦,亲！|去登陆或注册|继续看看", dialog());
		dialogButton(R.id.cancel_btn);
		assertTrue(shown(home) instanceof QuestionAndAnswerFragment);
		// A visitor's rows hide the answer button.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.answer_button).getVisibility());
		openRow(home, list, 0).findViewById(R.id.goto_answer).performClick();
		pass(300);
		// The login dialog's ok button opens the register or login activity.
		dialogButton(R.id.ok_btn);
		assertEquals(RegisterOrLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home = logIn("13900000007", PW);
		list = questions(home);
		// The account is logged in but not certified, so answering offers certification.
		list.getAdapter().getView(1, null, list).findViewById(R.id.answer_button).performClick();
		assertEquals("需要认证技师才可以回答！|去认证|再看看", dialog());
		dialogButton(R.id.cancel_btn);
		assertTrue(shown(home) instanceof QuestionAndAnswerFragment);
		list.getAdapter().getView(1, null, list).findViewById(R.id.answer_button).performClick();
		dialogButton(R.id.ok_btn);
		waitFor(home, ToCertificationUserFragment.class);

		// The account applies for certification; afterwards answering says the review is pending.
		call("method", "jsb.api.userAuth", "sessionKey", other, "realName", "李四", "regNumber", "110101199001010022");
		home = logIn("13900000007", PW);
		list = questions(home);
		list.getAdapter().getView(1, null, list).findViewById(R.id.answer_button).performClick();
		assertEquals("您的资料正在审核中，请耐心等待！|我知道了", dialog());
		dialogButton(R.id.ok_btn);
		// From the detail, the pending-review dialog hides its ok button and cancel stays on the
		// detail.
		openRow(home, list, 0).findViewById(R.id.goto_answer).performClick();
		pass(300);
		Dialog review = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, review.findViewById(R.id.ok_btn).getVisibility());
		dialogButton(R.id.cancel_btn);
		assertTrue(shown(home) instanceof QuestionListFragment);

		// The seed is certified, so the row button goes straight to the answer screen.
		home = logIn(SEED, SEED_PW);
		list = questions(home);
		list.getAdapter().getView(1, null, list).findViewById(R.id.answer_button).performClick();
		waitFor(home, AnswerFragment.class);
		assertEquals("机油灯常亮", text(shown(home).getView(), R.id.answer_message));

		home = logIn("13900000006", PW);
		list = questions(home);
		// The asker's own question hides the answer button.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.answer_button).getVisibility());
	}

	/**
	 * Answers the question whose detail is shown and waits to be back on that detail.
	 */
	private static void answer(MechanicalEngineerHelperActivity home, String text) throws Exception {
		view(home, R.id.goto_answer).performClick();
		waitFor(home, AnswerFragment.class);
		type(home, R.id.answer_edit, text);
		commit(home, 0);
		waitFor(home, QuestionListFragment.class);
	}

	@Test
	public void theSameAnswererKeepsOneConversationPerQuestion() throws Exception {
		String asker = register("13900000008");
		// The second question is newer, so it is row 0 and the first is row 1.
		String first = ask(asker, "怠速高", 0, null);
		String second = ask(asker, "油耗高", 0, null);
		MechanicalEngineerHelperActivity home = logIn(SEED, SEED_PW);
		openRow(home, questions(home), 1);
		// Two answers to the first question from the same answerer go into one conversation.
		answer(home, "清洗节气门");
		answer(home, "再匹配一下");
		home.onBackPressed();
		openRow(home, listed(home), 0);
		answer(home, "查氧传感器");

		List<AVIMConversation> one = conversations(first, "1000", "1"), two = conversations(second, "1000", "1");
		assertEquals(1, one.size());
		assertEquals(1, two.size());
		// Each question has its own conversation between the same two members.
		assertFalse(one.get(0).getConversationId().equals(two.get(0).getConversationId()));
		List<AVIMMessage> said = messages(one.get(0));
		assertEquals("清洗节气门", text(said.get(0)));
		assertEquals("再匹配一下", text(said.get(1)));
		JSONArray replies = replies(first);
		// The two answers stay one reply record, keeping the first and the latest text.
		assertEquals(1, replies.length());
		assertEquals("清洗节气门", replies.getJSONObject(0).getString("firstReply"));
		assertEquals("再匹配一下", replies.getJSONObject(0).getString("lastReply"));
		assertEquals("查氧传感器", replies(second).getJSONObject(0).getString("firstReply"));
	}
}
