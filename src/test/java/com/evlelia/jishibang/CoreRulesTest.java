/*
 * Unit-level checks, under Robolectric, of the rules the shared classes keep. The input validators
 * accept and refuse the sample strings shown; HttpUtils reads the server's reply envelope;
 * UserInfo keeps a user and clears it; DBHelper runs SQL against a database file of the test's own
 * choosing. Each test calls these classes directly, with no screens or server.
 */
package com.evlelia.jishibang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evlelia.jishibang.sqlite.DBHelper;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;

/** The rules the core classes hold: input checks, the server's envelope, the kept user, the database access. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/**
	 * The Robolectric application serves as the context for UserInfo, Utils and DBHelper.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void inputChecksAcceptWellFormedInputOnly() {
		assertTrue(Utils.isMobileNO("13800000001"));
		// Ten digits, and a first digit other than 1, are both refused as mobile numbers.
		assertFalse(Utils.isMobileNO("1380000000"));
		assertFalse(Utils.isMobileNO("23800000001"));
		assertTrue(Utils.isRightPassWord("abc123"));
		assertFalse(Utils.isRightPassWord("ab1"));
		// Three characters, and an inner space, are both refused as passwords.
		assertFalse(Utils.isRightPassWord("abc 123"));
		assertTrue(Utils.isRightVerifyID("123456"));
		assertFalse(Utils.isRightVerifyID("12a456"));
		assertTrue(Utils.isRightEmail("li.ming@example.com"));
		assertFalse(Utils.isRightEmail("li.ming@"));
		assertTrue(Utils.isRightIdCard("11010519491231002X"));
		assertFalse(Utils.isRightIdCard("1101051949"));
		assertTrue(Utils.isRightRealName("李明"));
		assertFalse(Utils.isRightRealName("Li Ming"));
		assertTrue(Utils.isRightSearchInput("宝马 刹车"));
		// Spaces between words pass the search check, while angle brackets do not.
		assertFalse(Utils.isRightSearchInput("<script>"));
	}

	@Test
	public void envelopeAcceptsStatusOneAndReadsErrorCodes() {
		// Status 1 is the one accepted answer here; status 0, an empty reply and text that is not
		// JSON are all refused.
		assertTrue(HttpUtils.allowClient("{\"status\":1,\"x\":2}".getBytes()));
		assertFalse(HttpUtils.allowClient("{\"status\":0,\"msg\":\"no\",\"errorCode\":[102]}".getBytes()));
		assertFalse(HttpUtils.allowClient(new byte[0]));
		assertFalse(HttpUtils.allowClient("<html>".getBytes()));
		assertEquals(Arrays.asList(101, 105),
				HttpUtils.getErrorCount("{\"status\":0,\"errorCode\":[101,105]}".getBytes()));
		// A refusal without an errorCode array gives an empty list, not null.
		assertTrue(HttpUtils.getErrorCount("{\"status\":0,\"msg\":\"no\"}".getBytes()).isEmpty());
	}

	@Test
	public void userInfoIsKeptThenCleared() {
		UserInfo info = UserInfo.getInstance(context);
		info.readBaseUserInfo(("{\"status\":1,\"userInfo\":{\"userId\":\"7\",\"token\":\"t7\",\"userName\":\"老王\","
				+ "\"mobile\":\"13800000007\",\"certification\":\"1\",\"integral\":\"30\",\"messageCount\":\"2\"}}")
				.getBytes());
		// After reading the reply, upDataUserInfo keeps the user, so Utils reports logged in and
		// the singleton gives back the token and name.
		info.upDataUserInfo();
		assertTrue(Utils.getUserLogInStatus(context));
		assertEquals("t7", UserInfo.getInstance(context).token);
		assertEquals("老王", UserInfo.getInstance(context).userName);
		info.clearUserInfo();
		// Clearing sets the id back to "-1" and the logged-in flag to false.
		assertEquals("-1", UserInfo.getInstance(context).userId);
		assertFalse(Utils.getUserLogInStatus(context));
	}

	@Test
	public void dbHelperRunsItsQueries() throws Exception {
		// The path is pointed at a new temp file and the held connection is closed first, so open
		// uses that file and not the app's database.
		Utils.DATABASE_PATH = File.createTempFile("jishibangDB", ".db").getPath();
		DBHelper.getInstance(context).closeConnection();
		DBHelper db = DBHelper.getInstance(context).open();
		db.execSQL("drop table if exists carPart ");
		assertFalse(db.tabbleIsExist("carPart"));
		db.execSQL("CREATE TABLE carPart (id integer, name text)");
		assertTrue(db.tabbleIsExist("carPart"));
		ContentValues values = new ContentValues();
		values.put("id", 1);
		values.put("name", "刹车片");
		db.insert("carPart", values);
		values.put("id", 2);
		values.put("name", "火花塞");
		db.insert("carPart", values);
		values.put("name", "机油滤清器");
		// Only the row with id 2 is renamed; row 1 keeps its name.
		db.update("carPart", values, "id=2", null);
		Cursor one = db.findOne(true, "carPart", null, "name=?", new String[] { "机油滤清器" }, null, null, null, null);
		// getInt is read without a move, so this test expects findOne to return its cursor already
		// on the first row.
		assertEquals(2, one.getInt(one.getColumnIndexOrThrow("id")));
		one.close();
		Cursor list = db.findList(true, "carPart", null, null, null, null, null, "id", null);
		assertEquals(2, list.getCount());
		list.close();
		db.closeConnection();
	}
}
