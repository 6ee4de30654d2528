package com.evlelia.jishibang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.evlelia.jishibang.sqlite.DBHelper;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.FragmentMapManager;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.Md5Util;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import jsbserver.JsbServer;

/** The replacement server for a test class, and the waiting that loopj's main-looper callbacks need. */
public final class TestServer {

	private TestServer() {
	}

	/** Starts a server on a free port and points the app's server setting at it. */
	public static JsbServer start() throws Exception {
		JsbServer server = new JsbServer(0);
		server.start();
		System.setProperty("jsb.server", server.getAddress());
		return server;
	}

	/**
	 * Starts the app's state afresh, as a new install would have it: the process-wide caches
	 * (fragments, IM client) emptied, no user, and the database at a new file.
	 */
	public static void freshApp() throws Exception {
		Field fragments = FragmentMapManager.class.getDeclaredField("mFragmentMap");
		fragments.setAccessible(true);
		Map<?, ?> map = (Map<?, ?>) fragments.get(null);
		if (map != null) {
			map.clear();
		}
		Field clientId = AVIClientManager.class.getDeclaredField("mCreateUserId");
		clientId.setAccessible(true);
		clientId.set(AVIClientManager.getInstance(), null);
		Context context = RuntimeEnvironment.getApplication();
		DBHelper.getInstance(context).closeConnection();
		Utils.DATABASE_PATH = new File(context.getDatabasePath("x").getParentFile(), "jishibangDB.db").getPath();
		UserInfo.getInstance(context).clearUserInfo();
	}

	/** Makes the picture store fail: a file stands where its folder goes. Deleting the file mends it. */
	public static File blockPictureStore(Context context) throws Exception {
		File bucket = new File(context.getFilesDir(), "oss/jishibang");
		bucket.getParentFile().mkdirs();
		if (!bucket.createNewFile()) {
			throw new AssertionError("the picture store was not blocked");
		}
		return bucket;
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run for the given time, so posted work and replies are handled. */
	public static void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Lets the main looper's clock run on, so that delayed work runs. */
	public static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The server's reply to a login with this mobile and password. */
	public static String login(String mobile, String password) throws Exception {
		return post(params("method", "jsb.api.login", "mobile", mobile, "password", Md5Util.makeMd5Sum(password.getBytes())));
	}

	/** Logs the account in on the server and keeps it as the app's user, as LoginFragment does. */
	public static UserInfo loginAs(String mobile, String password) throws Exception {
		UserInfo user = UserInfo.getInstance(RuntimeEnvironment.getApplication());
		user.readBaseUserInfo(login(mobile, password).getBytes());
		user.upDataUserInfo();
		return user;
	}

	/** Registers an account through the server, as another phone would; returns the server's reply. */
	public static String register(JsbServer server, String mobile, String password) throws Exception {
		post(params("method", "jsb.api.registGetMessageCode", "mobile", mobile));
		return post(params("method", "jsb.api.regist", "mobile", mobile, "codeValue", server.lastSmsCode(mobile),
				"password", Md5Util.makeMd5Sum(password.getBytes())));
	}

	/** Installs the server's car database where the start puts it. */
	public static void installCarDatabase() throws Exception {
		File db = new File(Utils.DATABASE_PATH);
		db.getParentFile().mkdirs();
		try (InputStream in = new URL(HttpUtils.getServerAddress() + "/download/jishibangDB.db").openStream()) {
			Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Writes a JPEG picture of that size (making its folder). */
	public static void writePicture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The fragment the home screen shows. */
	public static Fragment shown(MechanicalEngineerHelperActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.frameLayout_container);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the home screen as the start does, and lets its first screen load. */
	public static MechanicalEngineerHelperActivity startHome() throws Exception {
		MechanicalEngineerHelperActivity home = Robolectric.buildActivity(MechanicalEngineerHelperActivity.class).setup().get();
		idleFor(300);
		return home;
	}

	/** A parameter map from keys and values given in turn. */
	public static Map<String, String> params(String... keyValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/** Posts through HttpUtils and returns the reply body ("" on an HTTP failure). */
	public static String post(Map<String, String> params) throws Exception {
		final String[] body = new String[1];
		HttpUtils.asyncHttpClientPost(params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				body[0] = new String(responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				body[0] = "";
			}
		});
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return body[0] != null;
			}
		});
		return body[0];
	}
}
