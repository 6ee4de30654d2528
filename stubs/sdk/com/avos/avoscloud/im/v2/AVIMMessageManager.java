// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2) AVIMMessageManager: keeps the default message handler that
// the in-process chat cloud delivers received messages to.
package com.avos.avoscloud.im.v2;

public class AVIMMessageManager {
	private static volatile AVIMMessageHandler defaultHandler;

	public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
		defaultHandler = handler;
	}

	static AVIMMessageHandler getDefaultMessageHandler() {
		return defaultHandler;
	}
}
