// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.callback) AVIMConversationQueryCallback: the answer to AVIMConversationQuery.findInBackground (e is null on success).
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;

import java.util.List;

public abstract class AVIMConversationQueryCallback {
	public abstract void done(List<AVIMConversation> conversations, AVIMException e);
}
