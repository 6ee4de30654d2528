package com.evlelia.jishibang.sqlite;

import java.io.File;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evlelia.jishibang.utils.Utils;

/**
 * The app's one access object for its database file (Utils.DATABASE_PATH). Used from the main
 * thread and from worker threads, so every method is synchronized; a call made after another
 * caller closed the connection opens it again.
 */
public class DBHelper {
	private static DBHelper sInstance;
	private SQLiteDatabase mDb;

	private DBHelper() {
	}

	public static synchronized DBHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DBHelper();
		}
		return sInstance;
	}

	public synchronized DBHelper open() {
		db();
		return this;
	}

	private SQLiteDatabase db() {
		if (mDb == null || !mDb.isOpen()) {
			File file = new File(Utils.DATABASE_PATH);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
		}
		return mDb;
	}

	public synchronized void closeConnection() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	public synchronized boolean tabbleIsExist(String tableName) {
		Cursor c = db().rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { tableName });
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	public synchronized int getDatabaseVersion() {
		return db().getVersion();
	}

	public synchronized void execSQL(String sql) {
		db().execSQL(sql);
	}

	public synchronized long insert(String table, ContentValues values) {
		return db().insert(table, null, values);
	}

	public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db().update(table, values, whereClause, whereArgs);
	}

	public synchronized Cursor findList(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		Cursor c = db().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		// fill the cursor now, so that a close by another caller does not cut the rows off
		c.getCount();
		return c;
	}

	public synchronized Cursor findOne(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		Cursor c = db().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		c.moveToFirst();
		return c;
	}
}
