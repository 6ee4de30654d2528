// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.callback) AVIMMessagesQueryCallback: the answer to AVIMConversation.queryMessages (e is null on success).
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMException;

import java.util.List;

public abstract class AVIMMessagesQueryCallback {
	public abstract void done(List<AVIMMessage> messages, AVIMException e);
}
