package com.evlelia.jishibang.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The app's server calls (one API address, form posts) and its pictures on OSS.
 */
public class HttpUtils {
	private static final String OSS_ENDPOINT = "http://oss-cn-beijing.aliyuncs.com";
	private static final String OSS_BUCKET = "jishibang";
	private static final String OSS_ACCESS_KEY_ID = "ACCESS_KEY_ID";
	private static final String OSS_ACCESS_KEY_SECRET = "ACCESS_KEY_SECRET";

	private static final AsyncHttpClient sClient = new AsyncHttpClient();
	private static final ReentrantLock sLock = new ReentrantLock();
	private static final Random sRandom = new Random();
	private static OSSClient sOSSClient;
	private static Context sOSSContext;

	/** the server's address, from the system property "jsb.server" (no trailing slash) */
	public static String getServerAddress() {
		return System.getProperty("jsb.server", "http://127.0.0.1:8686");
	}

	/** 0 = no network (a toast says so), 1 = wifi, 2 = another connected network */
	public static int checkNetworkInfo(Context context) {
		return checkNetworkInfo(context, true);
	}

	/** as checkNetworkInfo(Context); toast says whether "no network" is shown */
	public static int checkNetworkInfo(Context context, boolean toast) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			if (toast) {
				Utils.toast(context, "网络连接不可用");
			}
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/** posts the map's entries (null values left out) as a form to the server's API address */
	public static void asyncHttpClientPost(Map<String, String> paramMap, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			if (entry.getValue() != null) {
				params.put(entry.getKey(), entry.getValue());
			}
		}
		sClient.post(getServerAddress() + "/api", params, handler);
	}

	public static void asyncHttpClientGet(String url, AsyncHttpResponseHandler handler) {
		sClient.get(url, handler);
	}

	/** @return true only for a reply {"status":1,...} */
	public static boolean allowClient(byte[] responseBody) {
		JSONObject json = parse(responseBody);
		return json != null && json.optInt("status", 0) == 1;
	}

	/** @return the "errorCode" list of a refused reply; empty when there is none */
	public static ArrayList<Integer> getErrorCount(byte[] responseBody) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		JSONObject json = parse(responseBody);
		JSONArray codes = json == null ? null : json.optJSONArray("errorCode");
		if (codes != null) {
			for (int i = 0; i < codes.length(); i++) {
				list.add(codes.optInt(i));
			}
		}
		return list;
	}

	private static JSONObject parse(byte[] responseBody) {
		if (responseBody == null || responseBody.length == 0) {
			return null;
		}
		try {
			return new JSONObject(new String(responseBody, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/** the OSS client of the process, made on first use from the application context */
	private static synchronized OSSClient getOSSClient(Context context) {
		Context app = context.getApplicationContext();
		if (sOSSClient == null || sOSSContext != app) {
			sOSSClient = new OSSClient(app, OSS_ENDPOINT,
					new OSSPlainTextAKSKCredentialProvider(OSS_ACCESS_KEY_ID, OSS_ACCESS_KEY_SECRET));
			sOSSContext = app;
		}
		return sOSSClient;
	}

	/**
	 * Starts the upload of a picture under a new key and returns at once the address it will have.
	 *
	 * @param moden 1020 = taken with the camera, otherwise picked from the gallery (the key's prefix)
	 */
	public static String uploadFile(Context context, File file, int moden,
			OSSProgressCallback<PutObjectRequest> progress,
			OSSCompletedCallback<PutObjectRequest, PutObjectResult> done) {
		String key = (moden == 1020 ? "camera_" : "gallery_") + System.currentTimeMillis() + "_"
				+ Integer.toHexString(sRandom.nextInt()) + ".jpg";
		PutObjectRequest put = new PutObjectRequest(OSS_BUCKET, key, file.getPath());
		put.setProgressCallback(progress);
		getOSSClient(context).asyncPutObject(put, done);
		return "http://" + OSS_BUCKET + ".oss-cn-beijing.aliyuncs.com/" + key;
	}

	/** fetches object objectName of the bucket */
	public static void downloadImageFile(Context context, String objectName,
			OSSCompletedCallback<GetObjectRequest, GetObjectResult> done) {
		getOSSClient(context).asyncGetObject(new GetObjectRequest(OSS_BUCKET, objectName), done);
	}

	/** the lock taken before a batch of OSS transfers; taking it never blocks */
	public static void getLock() {
		sLock.tryLock();
	}

	/** the last argument of the callers is always false and changes nothing */
	public static void getImageBitmapFromeOSS(Context context, int dimenResId, String url, boolean unused,
			OnImageDownFilsh callback) {
		getImageBitmapFromeOSS(context, dimenResId, url, callback);
	}

	public static void getImageBitmapFromeOSS(Context context, int dimenResId, String url,
			OnImageDownFilsh callback) {
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(url);
		getImageBitmapFromeOSS(context, dimenResId, urls, callback);
	}

	/**
	 * Fetches each picture (key = the address's last path segment), keeps it as a file in the cache
	 * folder and decodes it with its shorter side scaled to the dimen. callback.done runs once per
	 * picture (on a worker thread), then allDone with the last error or null.
	 */
	public static void getImageBitmapFromeOSS(Context context, int dimenResId, final ArrayList<String> urls,
			final OnImageDownFilsh callback) {
		final int size = context.getResources().getDimensionPixelSize(dimenResId);
		final File dir = context.getCacheDir();
		final AtomicInteger left = new AtomicInteger(urls.size());
		final Exception[] lastErr = new Exception[1];
		if (urls.isEmpty()) {
			callback.allDone(null);
			return;
		}
		OSSClient client = getOSSClient(context);
		for (int i = 0; i < urls.size(); i++) {
			final int pos = i;
			String url = urls.get(i);
			if (url == null || url.length() == 0) {
				Exception err = new IllegalArgumentException("no picture address");
				lastErr[0] = err;
				callback.done(pos, null, null, err);
				if (left.decrementAndGet() == 0) {
					callback.allDone(lastErr[0]);
				}
				continue;
			}
			final String key = url.substring(url.lastIndexOf('/') + 1);
			client.asyncGetObject(new GetObjectRequest(OSS_BUCKET, key),
					new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
						@Override
						public void onSuccess(GetObjectRequest request, GetObjectResult result) {
							try {
								byte[] data = readAll(result.getObjectContent());
								File file = new File(dir, key);
								FileOutputStream out = new FileOutputStream(file);
								out.write(data);
								out.close();
								Bitmap bitmap = decodeScaled(data, size);
								Exception err = bitmap == null ? new IOException("not a picture: " + key) : null;
								finish(pos, file, bitmap, err);
							} catch (IOException e) {
								finish(pos, null, null, e);
							}
						}

						@Override
						public void onFailure(GetObjectRequest request, ClientException clientException,
								ServiceException serviceException) {
							Exception err = clientException != null ? clientException : serviceException;
							finish(pos, null, null, err != null ? err : new IOException("download failed: " + key));
						}

						private void finish(int pos, File file, Bitmap bitmap, Exception err) {
							if (err != null) {
								lastErr[0] = err;
							}
							callback.done(pos, file, bitmap, err);
							if (left.decrementAndGet() == 0) {
								callback.allDone(lastErr[0]);
							}
						}
					});
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** decodes the picture with its shorter side brought down to size (never enlarged) */
	private static Bitmap decodeScaled(byte[] data, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int shorter = Math.min(options.outWidth, options.outHeight);
		if (shorter <= 0) {
			return null;
		}
		int sample = 1;
		while (size > 0 && shorter / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null || size <= 0) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int min = Math.min(w, h);
		if (min <= size) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, w * size / min, h * size / min, true);
	}
}
