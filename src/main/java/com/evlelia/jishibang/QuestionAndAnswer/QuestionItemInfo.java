/*
 * Holds one row of the question list as filled by the list request. The avatar bitmap starts null,
 * is set from mUserUrl by the list's download, and is recycled when the list is refreshed.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class QuestionItemInfo {
	public String mUserName = "";
	public String mMessage = "";
	public String mTime = "";
	public String mUserId = "";
	public String mObjectId = "";
	public String mTag = "";
    public ArrayList<String> mAddQuestion;
	public int mRewardCount = 0;
	public int mAnswerCount = 0;
	public int mApprove = 0;
	public int mStatus = 0;
	public Bitmap mUserImge = null;
	public String mUserUrl = null;
	public Date mDate = null;
}
