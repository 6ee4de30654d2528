// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2): the in-process chat cloud shared by every client of the
// process: conversations (id, members, attributes) and their messages in time order.
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class IMCloud {
	static final class Conversation {
		String id;
		List<String> members;
		Map<String, Object> attributes;
		final List<AVIMMessage> messages = new ArrayList<>();
	}

	static final Map<String, Conversation> conversations = new LinkedHashMap<>();
	private static int lastConversationId;
	private static int lastMessageId;
	private static long lastTimestamp;

	static synchronized Conversation create(List<String> members, Map<String, Object> attributes) {
		Conversation conv = new Conversation();
		conv.id = String.format("%024x", ++lastConversationId);
		conv.members = new ArrayList<>(members);
		conv.attributes = attributes == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(attributes);
		conversations.put(conv.id, conv);
		return conv;
	}

	static synchronized List<Conversation> find(Map<String, Object> equalTo, List<String> members) {
		List<Conversation> result = new ArrayList<>();
		for (Conversation conv : conversations.values()) {
			boolean match = members == null || conv.members.containsAll(members);
			for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
				Object value = "objectId".equals(condition.getKey()) ? conv.id : conv.attributes.get(condition.getKey());
				if (value == null ? condition.getValue() != null : !value.equals(condition.getValue()))
					match = false;
			}
			if (match)
				result.add(conv);
		}
		return result;
	}

	// stores the sent message (id, timestamp, status Sent) and keeps a copy in the conversation
	static synchronized void store(Conversation conv, AVIMMessage message) {
		if (message.messageId == null)
			message.messageId = "msg" + (++lastMessageId);
		lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
		message.timestamp = lastTimestamp;
		message.status = AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent;
		conv.messages.add(message.copy());
	}

	// copies of the messages from index start (inclusive) to end (exclusive)
	static synchronized List<AVIMMessage> messages(Conversation conv, int start, int end) {
		List<AVIMMessage> result = new ArrayList<>();
		for (int i = Math.max(0, start); i < end; i++)
			result.add(conv.messages.get(i).copy());
		return result;
	}

	// index of the message with this id, or else of the first message not older than timestamp
	static synchronized int indexBefore(Conversation conv, String messageId, long timestamp) {
		int index = 0;
		for (int i = 0; i < conv.messages.size(); i++) {
			AVIMMessage message = conv.messages.get(i);
			if (message.messageId.equals(messageId))
				return i;
			if (message.timestamp < timestamp)
				index = i + 1;
		}
		return index;
	}

	static synchronized int size(Conversation conv) {
		return conv.messages.size();
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
