/*
 * Backs the chat RecyclerView. Row 0 is the question and rows 1 and up are messages in time order,
 * so the list keeps a null placeholder at index 0. Older messages are inserted right after the
 * placeholder and new ones are appended at the end. Each row's sender decides the view type, and a
 * row shows its time when it is the first row, the first message, or more than three minutes newer
 * than the message before it.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天列表：第0行是问题本身，其后是会话消息。对方的消息在左，自己的在右
 */
public class MultipleItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int ITEM_LEFT_TEXT = 0;
	private static final int ITEM_RIGHT_TEXT = 1;

	// 相隔超过此时间的消息显示时间
	private static final long TIME_INTERVAL = 3 * 60 * 1000;

	private Context mContext;
	private AnswerItemInfo mAnswerInfo;
	private QuestionItemInfo mQuestInfo;
	// Index 0 is a placeholder for the question row; messages follow in time order.
	private ArrayList<AVIMMessage> mMessageList = new ArrayList<AVIMMessage>();

	public MultipleItemAdapter(Context context, AnswerItemInfo answer, QuestionItemInfo question) {
		mContext = context;
		mAnswerInfo = answer;
		mQuestInfo = question;
		// The placeholder keeps list positions equal to adapter positions, with the question at 0.
		mMessageList.add(null);
	}

	/**
	 * 最早的一条消息，没有时为null
	 */
	public AVIMMessage getFirstMessage() {
		// Index 1, because index 0 is the placeholder.
		return mMessageList.size() > 1 ? mMessageList.get(1) : null;
	}

	/**
	 * 下拉加载的更早消息
	 */
	public void addMessageList(List<AVIMMessage> messages) {
		// Inserting at 1 puts the older batch, in its own order, before every message already
		// shown.
		mMessageList.addAll(1, messages);
	}

	public void setMessageList(List<AVIMMessage> messages) {
		mMessageList.clear();
		// The placeholder has to be restored after clear(), or message 1 would take the question
		// row.
		mMessageList.add(null);
		if (messages != null) {
			mMessageList.addAll(messages);
		}
	}

	public void addMessage(AVIMMessage message) {
		mMessageList.add(message);
	}

	public List<AVIMMessage> getMessageList() {
		return mMessageList;
	}

	/**
	 * 清空消息，只留问题行
	 */
	public void restart() {
		setMessageList(null);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return mMessageList.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Row 0 has no message, so it takes the asker's id from the question.
		String from = position == 0 ? mQuestInfo.mUserId : mMessageList.get(position).getFrom();
		String userId = UserInfo.getInstance(mContext).userId;
		// A message still being sent may carry no sender yet: it is the user's own.
		return from == null || from.equals(userId) ? ITEM_RIGHT_TEXT : ITEM_LEFT_TEXT;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (viewType == ITEM_RIGHT_TEXT) {
			return new RightTextHolder(inflater.inflate(R.layout.chat_item_right_text, parent, false));
		}
		return new LeftTextHolder(inflater.inflate(R.layout.chat_item_left_text, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AVIMMessage message = mMessageList.get(position);
		// Rows 0 and 1 always show a time, which also keeps the null placeholder from being read.
		// Later rows compare with the row above: messages 4 minutes apart (240000 ms > 180000 ms)
		// show a time, messages 2 minutes apart do not.
		boolean showTime = position <= 1 || message.getTimestamp()
				- mMessageList.get(position - 1).getTimestamp() > TIME_INTERVAL;
		if (holder instanceof RightTextHolder) {
			((RightTextHolder) holder).bindData(message, mQuestInfo, mAnswerInfo, position);
			((RightTextHolder) holder).showTimeView(showTime);
		} else {
			((LeftTextHolder) holder).bindData(message, mQuestInfo, mAnswerInfo, position);
			((LeftTextHolder) holder).showTimeView(showTime);
		}
	}
}
