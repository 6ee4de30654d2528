// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2) AVIMMessageHandler: receives the messages that other members
// send to a conversation of an open client (on the main thread).
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {
	public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
	}
}
