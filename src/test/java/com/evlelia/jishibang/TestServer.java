package com.evlelia.jishibang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;

import com.evlelia.jishibang.utils.HttpUtils;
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

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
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
