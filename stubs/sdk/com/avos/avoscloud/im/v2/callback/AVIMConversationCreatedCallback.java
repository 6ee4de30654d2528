// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.callback) AVIMConversationCreatedCallback: the answer to AVIMClient.createConversation (e is null on success).
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationCreatedCallback {
	public abstract void done(AVIMConversation conversation, AVIMException e);
}
