// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.callback) AVIMConversationCallback: the answer to AVIMConversation.sendMessage (e is null on success).
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationCallback {
	public abstract void done(AVIMException e);
}
