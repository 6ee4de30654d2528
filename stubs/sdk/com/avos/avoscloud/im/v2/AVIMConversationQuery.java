// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2) AVIMConversationQuery: finds conversations of the in-process
// chat cloud by attribute ("objectId" = conversation id) and by members; the answer comes on the main thread.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVIMConversationQuery {
	private final AVIMClient client;
	private final Map<String, Object> equalTo = new LinkedHashMap<>();
	private List<String> members;

	AVIMConversationQuery(AVIMClient client) {
		this.client = client;
	}

	public AVIMConversationQuery whereEqualTo(String key, Object value) {
		equalTo.put(key, value);
		return this;
	}

	// conversations whose members include all of these
	public AVIMConversationQuery withMembers(List<String> members) {
		this.members = new ArrayList<>(members);
		return this;
	}

	public void findInBackground(final AVIMConversationQueryCallback callback) {
		IMCloud.post(new Runnable() {
			@Override
			public void run() {
				List<AVIMConversation> result = new ArrayList<>();
				for (IMCloud.Conversation conv : IMCloud.find(equalTo, members))
					result.add(client.conversation(conv));
				callback.done(result, null);
			}
		});
	}
}
