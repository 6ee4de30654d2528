/*
 * Sends the requests the start depends on through HttpUtils to the replacement server and checks
 * the replies. These cover the update level from checkVersion, the dictionaries, getUserInfo for a
 * session token, and the car database file. One server serves the class, and each request waits on
 * the main looper through TestServer, where loopj delivers its callbacks.
 */
package com.evlelia.jishibang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evlelia.jishibang.utils.HttpUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import jsbserver.JsbServer;

/** The server methods that the start calls, answered through HttpUtils. */
@RunWith(RobolectricTestRunner.class)
public class StartServerTest {

	private static JsbServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static int updateLevel() throws Exception {
		// Asks as app version 1.0; the download address in the reply must end with the APK path.
		String body = TestServer.post(TestServer.params("method", "jsb.api.checkVersion", "appVersion", "1.0"));
		assertTrue(new JSONObject(body).getString("lastUrl").endsWith("/download/jsb.apk"));
		return new JSONObject(body).getInt("isNeedUpdate");
	}

	@Test
	public void checkVersionGivesTheUpdateLevel() throws Exception {
		// Newest equal to 1.0 gives level 0, a newer unforced version 2 and a newer forced one 1;
		// the last line puts back 1.0 unforced so no other test sees an update.
		server.setNewestVersion("1.0", false);
		assertEquals(0, updateLevel());
		server.setNewestVersion("1.1", false);
		assertEquals(2, updateLevel());
		server.setNewestVersion("1.1", true);
		assertEquals(1, updateLevel());
		server.setNewestVersion("1.0", false);
	}

	@Test
	public void dictionariesComeFromTheServersData() throws Exception {
		JSONObject parts = new JSONObject(TestServer.post(TestServer.params("method", "jsb.api.getDictByKey", "key", "parts")));
		// getJSONObject(0) throws on an empty list, so an empty dictionary fails before the
		// comparison runs.
		assertTrue(parts.getJSONArray("partList").getJSONObject(0).getInt("detailId") > 0);
		JSONObject hot = new JSONObject(TestServer.post(TestServer.params("method", "jsb.api.getDictByKey", "key", "hotBrand")));
		assertFalse(hot.getJSONArray("hotBrandList").getJSONObject(0).getString("name").isEmpty());
		JSONObject all = new JSONObject(TestServer.post(TestServer.params("method", "jsb.api.loadCarDictionaries")));
		for (String list : new String[] { "carBrandList", "carFamilyList", "carTypeList", "carPartList", "hotCarBrandList" }) {
			assertTrue(list, all.getJSONArray(list).length() > 0);
		}
	}

	@Test
	public void getUserInfoAnswersALoggedInTokenOnly() throws Exception {
		JSONObject login = new JSONObject(TestServer.login("13800000001", "abc123"));
		// The token comes from a real login, so getUserInfo is asked with a session the server
		// knows; the unknown key x must be refused by allowClient.
		String token = login.getJSONObject("userInfo").getString("token");
		String body = TestServer.post(TestServer.params("method", "jsb.api.getUserInfo", "sessionKey", token));
		assertTrue(HttpUtils.allowClient(body.getBytes()));
		assertEquals("13800000001", new JSONObject(body).getJSONObject("userInfo").getString("mobile"));
		assertFalse(HttpUtils.allowClient(TestServer.post(TestServer.params("method", "jsb.api.getUserInfo", "sessionKey", "x")).getBytes()));
	}

	@Test
	public void carDatabaseFileOpensWithItsTablesAndVersion() throws Exception {
		// A one-element array lets the anonymous handler hand out its result; null means no reply
		// yet. A failure stores an empty array so the wait still ends, and the empty file then
		// opens with version 0, failing the first assertion.
		final byte[][] body = new byte[1][];
		HttpUtils.asyncHttpClientGet(HttpUtils.getServerAddress() + "/download/jishibangDB.db", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				body[0] = responseBody;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				body[0] = new byte[0];
			}
		});
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return body[0] != null;
			}
		});
		// SQLite opens databases by path, so the bytes go to a temporary file first.
		File file = File.createTempFile("car", ".db");
		FileOutputStream out = new FileOutputStream(file);
		out.write(body[0]);
		out.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertTrue(db.getVersion() > 0);
		for (String table : new String[] { "carBrand", "carFamily", "carType", "carPart", "hotCarBrand", "citys" }) {
			android.database.Cursor c = db.rawQuery("select count(*) from " + table, null);
			// moveToFirst puts the cursor on the single count row before getInt reads it; each
			// table, citys included, must have rows.
			c.moveToFirst();
			assertTrue(table, c.getInt(0) > 0);
			c.close();
		}
		db.close();
	}
}
