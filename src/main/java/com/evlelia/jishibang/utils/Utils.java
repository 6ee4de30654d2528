package com.evlelia.jishibang.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class Utils {

	/** false as in a release; a test may turn it on to reach the debug-only paths */
	public static boolean DEBUG = false;

	/** the app's database file */
	public static String DATABASE_PATH = Environment.getDataDirectory()
			+ "/data/com.evlelia.jishibang/databases/jishibangDB.db";

	/** the one preferences file of the app (UserInfo keeps its fields there too) */
	static final String PREFERENCES_NAME = "jishibang_preferences";

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** shows a short toast; from a worker thread it is shown on the main thread */
	public static void toast(final Context context, final String text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void toast(Context context, int stringResId) {
		toast(context, context.getString(stringResId));
	}

	public static boolean getUserLogInStatus(Context context) {
		String userId = UserInfo.getInstance(context).userId;
		return userId != null && userId.length() > 0 && !"-1".equals(userId);
	}

	public static void collapseSoftInputMethod(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean getBooleanSharedPreferences(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void setBooleanSharedPreferences(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static long getlongSharedPreferences(Context context, String key, long defValue) {
		return getPreferences(context).getLong(key, defValue);
	}

	public static void setlongSharedPreferences(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	/** @return the stored text, or "" when there is none */
	public static String getStringSharedPreferences(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void setStringSharedPreferences(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	/** @return the app's versionName, or "" when it cannot be read */
	public static String getAppVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/** debug aid: copies the database file to the external storage's root */
	public static void moveDb() {
		File out = new File(Environment.getExternalStorageDirectory(), "jishibangDB.db");
		try {
			InputStream in = new FileInputStream(DATABASE_PATH);
			OutputStream os = new FileOutputStream(out);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				os.write(buffer, 0, n);
			}
			os.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @param time the server's time: "yyyy-MM-dd HH:mm:ss" or epoch milliseconds as text
	 * @return the date, or null for empty or unreadable text
	 */
	public static Date converToDateTime(String time) {
		if (time == null || time.trim().length() == 0) {
			return null;
		}
		time = time.trim();
		if (time.matches("\\d+")) {
			return new Date(Long.parseLong(time));
		}
		try {
			return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.CHINA).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	/** @return the list display time, e.g. "2016-03-05 14:20" */
	public static String getTimeString(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/** @return the time relative to now, e.g. "5分钟前"; older than a year: the date */
	public static String getTimeFormatText(Date date) {
		if (date == null) {
			return "";
		}
		long diff = System.currentTimeMillis() - date.getTime();
		long minute = 60 * 1000L;
		long hour = 60 * minute;
		long day = 24 * hour;
		if (diff < minute) {
			return "刚刚";
		}
		if (diff < hour) {
			return diff / minute + "分钟前";
		}
		if (diff < day) {
			return diff / hour + "小时前";
		}
		if (diff < 30 * day) {
			return diff / day + "天前";
		}
		if (diff < 365 * day) {
			return diff / (30 * day) + "个月前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	public static ArrayList<String> changJSONArryToList(JSONArray array) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	/** @return the centered square of the bitmap */
	public static Bitmap imageCrop(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int side = Math.min(w, h);
		return Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		if (bitmap == null || degree % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** @return the rotation the picture's EXIF orientation asks for (0, 90, 180 or 270) */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * 拍照图片的新文件：公共图片目录下，建不成则在外部存储根目录。Returns the last File tried,
	 * which does not exist if neither could be made.
	 */
	public static File createPictureFile() {
		// A UUID string is 36 characters with 4 hyphens, so the name is 32 characters plus ".jpg",
		// 36 in all.
		String jpegName = UUID.randomUUID().toString().replaceAll("-", "") + ".jpg";
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), jpegName);
		if (!createFile(file)) {
			file = new File(Environment.getExternalStorageDirectory(), jpegName);
			createFile(file);
		}
		return file;
	}

	private static boolean createFile(File file) {
		try {
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 11 digits starting with 13-19 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/** 6 to 16 letters or digits */
	public static boolean isRightPassWord(String password) {
		return password != null && password.matches("[A-Za-z0-9]{6,16}");
	}

	/** the SMS code: 6 digits */
	public static boolean isRightVerifyID(String code) {
		return code != null && code.matches("\\d{6}");
	}

	public static boolean isRightEmail(String email) {
		return email != null && email.matches("[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	}

	/** 15 digits, or 17 digits and a digit or X */
	public static boolean isRightIdCard(String idCard) {
		return idCard != null && idCard.matches("\\d{15}|\\d{17}[\\dXx]");
	}

	/** 2 to 10 Chinese characters */
	public static boolean isRightRealName(String name) {
		return name != null && name.matches("[一-龥]{2,10}");
	}

	/** 1 to 30 letters, digits, Chinese characters or spaces */
	public static boolean isRightSearchInput(String input) {
		return input != null && input.matches("[A-Za-z0-9一-龥 ]{1,30}");
	}

	/** @return the province names of the db_weather.db file, in id order */
	public static List<String> getProvincesList(String dbPath) {
		ArrayList<String> list = new ArrayList<String>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT name FROM provinces ORDER BY id", null);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * @param provinceIndex the province's place in getProvincesList
	 * @return its city names ("city" or "city.district"), in id order
	 */
	public static List<String> getCitysList(int provinceIndex, String dbPath) {
		ArrayList<String> list = new ArrayList<String>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT name FROM citys WHERE province_id = "
				+ "(SELECT id FROM provinces ORDER BY id LIMIT 1 OFFSET ?) ORDER BY id",
				new String[] { String.valueOf(provinceIndex) });
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		db.close();
		return list;
	}
}
