package com.evlelia.jishibang.utils;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user, kept in the app's preferences file. userId is "-1" when nobody is logged in.
 */
public class UserInfo {
	private static final String KEY_PREFIX = "user_";
	private static final String[] KEYS = { "userId", "token", "userName", "mobile", "email", "imageUrl",
			"integral", "certification", "messageCount", "realName", "regNumber", "city", "company",
			"workPic", "skillLevlPic", "traningCompanyPic" };

	private static UserInfo sInstance;
	private Context mContext;

	public String userId = "-1";
	public String token;
	public String userName;
	public String mobile;
	public String email;
	/** the avatar's address; null = none */
	public String imageUrl;
	public String integral;
	/** "-1" not certified, "0" in review, "1" certified */
	public String certification;
	public String messageCount;
	public String realName;
	public String regNumber;
	public String city;
	public String company;
	public String workPic;
	public String skillLevlPic;
	public String traningCompanyPic;

	private UserInfo(Context context) {
		mContext = context;
		SharedPreferences sp = Utils.getPreferences(context);
		for (String key : KEYS) {
			set(key, sp.getString(KEY_PREFIX + key, null));
		}
	}

	/** the one instance, loaded from the preferences (again when the application changed) */
	public static synchronized UserInfo getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new UserInfo(app);
		}
		return sInstance;
	}

	/** writes every field to the preferences */
	public void upDataUserInfo() {
		SharedPreferences.Editor editor = Utils.getPreferences(mContext).edit();
		for (String key : KEYS) {
			String value = get(key);
			if (value == null) {
				editor.remove(KEY_PREFIX + key);
			} else {
				editor.putString(KEY_PREFIX + key, value);
			}
		}
		editor.commit();
	}

	/**
	 * Fills the fields from a reply {"status":1,"userInfo":{...}} (login, regist, getUserInfo).
	 * A missing, null or empty value leaves the field null. Nothing is stored: upDataUserInfo does that.
	 */
	public void readBaseUserInfo(byte[] responseBody) {
		try {
			JSONObject info = new JSONObject(new String(responseBody, "UTF-8")).getJSONObject("userInfo");
			for (String key : KEYS) {
				String value = info.isNull(key) ? null : info.getString(key);
				set(key, value == null || value.length() == 0 ? null : value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/** logs the user out: every field cleared, userId "-1", and stored so */
	public void clearUserInfo() {
		for (String key : KEYS) {
			set(key, null);
		}
		upDataUserInfo();
	}

	private String get(String key) {
		switch (key) {
		case "userId": return userId;
		case "token": return token;
		case "userName": return userName;
		case "mobile": return mobile;
		case "email": return email;
		case "imageUrl": return imageUrl;
		case "integral": return integral;
		case "certification": return certification;
		case "messageCount": return messageCount;
		case "realName": return realName;
		case "regNumber": return regNumber;
		case "city": return city;
		case "company": return company;
		case "workPic": return workPic;
		case "skillLevlPic": return skillLevlPic;
		default: return traningCompanyPic;
		}
	}

	private void set(String key, String value) {
		switch (key) {
		case "userId": userId = value == null ? "-1" : value; break;
		case "token": token = value; break;
		case "userName": userName = value; break;
		case "mobile": mobile = value; break;
		case "email": email = value; break;
		case "imageUrl": imageUrl = value; break;
		case "integral": integral = value; break;
		case "certification": certification = value; break;
		case "messageCount": messageCount = value; break;
		case "realName": realName = value; break;
		case "regNumber": regNumber = value; break;
		case "city": city = value; break;
		case "company": company = value; break;
		case "workPic": workPic = value; break;
		case "skillLevlPic": skillLevlPic = value; break;
		default: traningCompanyPic = value; break;
		}
	}
}
