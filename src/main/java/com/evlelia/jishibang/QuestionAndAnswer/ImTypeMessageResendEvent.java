/*
 * Carries one message to resend; ChatFragment.onEvent resends it only when it has failed.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import com.avos.avoscloud.im.v2.AVIMMessage;

public class ImTypeMessageResendEvent {
    public AVIMMessage message;
}
