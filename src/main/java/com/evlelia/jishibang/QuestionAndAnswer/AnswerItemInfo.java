/*
 * Holds one answer as public fields: vote counts, status, the answering user's id, name, tag and
 * avatar (as URL and bitmap), the text, its time as string and Date, and its conversation id.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.graphics.Bitmap;

import java.util.Date;

public class AnswerItemInfo {
    public int
            mUpNum,
            mDownNum,
            mStatus;
    public String
            mAnswerId,
            mAnswerUserId,
            mAnswerUserName,
            mAnswerUserTag,
            mAnswerMessage,
            mAnswerUserImgeUrl,
            mTime,
            mConversationId;
    public String
            mAddQuest = null,
            mAddAnswer = null;
    public Date mDate;
    public boolean mCanChick = true;
    public Bitmap mAnswerUserImge = null;
    public int mApprove  = 1;
}
