/*
 * At process start, initializes the cloud SDK with the app id and key, then registers one default
 * handler for incoming instant messages. That handler forwards each message to whichever page last
 * registered itself through setMessageHandler.
 */
package com.evlelia.jishibang;

import android.app.Application;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;

public class MyApplication extends Application {

	// Placeholder ids: the cloud here is the in-process stand-in.
	private static final String APP_ID = "jishibang-app-id";
	private static final String APP_KEY = "jishibang-app-key";

	@Override
	public void onCreate() {
		super.onCreate();
		// The SDK is initialized before the message handler is registered with it.
		AVOSCloud.initialize(this, APP_ID, APP_KEY);
		// 收到的即时消息交给当前打开的聊天页面
		AVIMMessageManager.registerDefaultMessageHandler(new CustomMessageHandler());
	}

	/**
	 * 接收即时消息的页面实现此接口
	 */
	public interface MessageHandler {
		void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
	}

	public static class CustomMessageHandler extends AVIMMessageHandler {

		/**
		 * Static, so there is one receiver for the whole process: a new page replaces the previous
		 * one, and passing null stops forwarding.
		 */
		private static MessageHandler sMessageHandler = null;

		/**
		 * 最后设置的页面接收消息
		 */
		public static void setMessageHandler(MessageHandler handler) {
			sMessageHandler = handler;
		}

		@Override
		public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
			// Messages that arrive while no page is registered are dropped here.
			if (sMessageHandler != null) {
				sMessageHandler.onMessage(message, conversation, client);
			}
		}
	}
}
