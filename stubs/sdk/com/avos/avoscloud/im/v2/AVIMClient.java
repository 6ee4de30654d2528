// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2) AVIMClient: one client per id in the in-process chat cloud;
// open, conversation queries and conversation creation; callbacks come on the main thread.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVIMClient {
	private static final Map<String, AVIMClient> clients = new HashMap<>();

	private final String clientId;
	private volatile boolean open;
	private final Map<String, AVIMConversation> conversations = new HashMap<>();

	private AVIMClient(String clientId) {
		this.clientId = clientId;
	}

	public static synchronized AVIMClient getInstance(String clientId) {
		AVIMClient client = clients.get(clientId);
		if (client == null) {
			client = new AVIMClient(clientId);
			clients.put(clientId, client);
		}
		return client;
	}

	// the open client of this id, or null
	static synchronized AVIMClient openClient(String clientId) {
		AVIMClient client = clients.get(clientId);
		return client != null && client.open ? client : null;
	}

	public String getClientId() {
		return clientId;
	}

	boolean isOpen() {
		return open;
	}

	public void open(final AVIMClientCallback callback) {
		IMCloud.post(new Runnable() {
			@Override
			public void run() {
				open = true;
				callback.done(AVIMClient.this, null);
			}
		});
	}

	public AVIMConversationQuery getQuery() {
		return new AVIMConversationQuery(this);
	}

	public void createConversation(List<String> members, String name, final Map<String, Object> attributes,
			boolean isTransient, boolean isUnique, final AVIMConversationCreatedCallback callback) {
		final List<String> all = new ArrayList<>(members);
		if (!all.contains(clientId))
			all.add(clientId);
		IMCloud.post(new Runnable() {
			@Override
			public void run() {
				callback.done(conversation(IMCloud.create(all, attributes)), null);
			}
		});
	}

	// this client's object for a conversation of the cloud
	synchronized AVIMConversation conversation(IMCloud.Conversation conv) {
		AVIMConversation conversation = conversations.get(conv.id);
		if (conversation == null) {
			conversation = new AVIMConversation(this, conv);
			conversations.put(conv.id, conversation);
		}
		return conversation;
	}
}
