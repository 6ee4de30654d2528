// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2) AVIMConversation: a client's view of a conversation of the
// in-process chat cloud: send (stored, then delivered to the other members' open clients through the default
// message handler) and message queries; callbacks come on the main thread.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.ArrayList;
import java.util.List;

public class AVIMConversation {
	private final AVIMClient client;
	final IMCloud.Conversation conv;

	AVIMConversation(AVIMClient client, IMCloud.Conversation conv) {
		this.client = client;
		this.conv = conv;
	}

	public String getConversationId() {
		return conv.id;
	}

	public List<String> getMembers() {
		synchronized (IMCloud.class) {
			return new ArrayList<>(conv.members);
		}
	}

	public void sendMessage(final AVIMMessage message, final AVIMConversationCallback callback) {
		message.from = client.getClientId();
		message.conversationId = conv.id;
		message.timestamp = System.currentTimeMillis();
		message.status = AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending;
		IMCloud.post(new Runnable() {
			@Override
			public void run() {
				if (!client.isOpen()) {
					message.status = AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed;
					callback.done(new AVIMException("client " + client.getClientId() + " is not open"));
					return;
				}
				IMCloud.store(conv, message);
				callback.done(null);
				AVIMMessageHandler handler = AVIMMessageManager.getDefaultMessageHandler();
				for (String member : getMembers()) {
					AVIMClient receiver = AVIMClient.openClient(member);
					if (handler != null && receiver != null && !member.equals(message.from))
						handler.onMessage(message.copy(), receiver.conversation(conv), receiver);
				}
			}
		});
	}

	// the latest limit messages, in time order
	public void queryMessages(final int limit, final AVIMMessagesQueryCallback callback) {
		IMCloud.post(new Runnable() {
			@Override
			public void run() {
				int end = IMCloud.size(conv);
				callback.done(IMCloud.messages(conv, end - limit, end), null);
			}
		});
	}

	// the limit messages before the given one, in time order
	public void queryMessages(final String msgId, final long timestamp, final int limit, final AVIMMessagesQueryCallback callback) {
		IMCloud.post(new Runnable() {
			@Override
			public void run() {
				int end = IMCloud.indexBefore(conv, msgId, timestamp);
				callback.done(IMCloud.messages(conv, end - limit, end), null);
			}
		});
	}
}
