/*
 * Plain data holder pairing an IM typed message with the conversation it belongs to.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class ImTypeMessageEvent {
    public AVIMConversation conversation;
    public AVIMTypedMessage message;
}
