/*
 * Binds one chat row. Position 0 shows the question itself from QuestionItemInfo, and every other
 * position shows a message's text, time, sender name and avatar. Missing avatar bitmaps fall back
 * to a default icon. Messages also get a status area showing a spinner while sending or an error
 * icon after a failure.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.CircleImageView;

import java.text.SimpleDateFormat;

/**
 * <des>接收文本信息 ViewHolder</des>
 */
public class LeftTextHolder extends RecyclerView.ViewHolder {
  protected TextView timeView;
  protected TextView contentView;
  protected TextView nameView;
  private CircleImageView userImg;
  protected FrameLayout statusView;
  protected ProgressBar loadingBar;
  protected ImageView errorView;

  public LeftTextHolder(View itemView) {
    super(itemView);
    timeView = (TextView) itemView.findViewById(R.id.chat_right_text_tv_time);
    contentView = (TextView) itemView.findViewById(R.id.chat_right_text_tv_content);
    nameView = (TextView) itemView.findViewById(R.id.chat_right_text_tv_name);
    statusView = (FrameLayout) itemView.findViewById(R.id.chat_right_text_layout_status);
    loadingBar = (ProgressBar) itemView.findViewById(R.id.chat_right_text_progressbar);
    errorView = (ImageView) itemView.findViewById(R.id.chat_right_text_tv_error);
    userImg = (CircleImageView) itemView.findViewById(R.id.user_img);
  }

  public void bindData(AVIMMessage message, QuestionItemInfo questInfo, AnswerItemInfo answerItem, int pos) {
    // Row 0 ignores the message argument entirely and shows the question's text, date, asker name
    // and avatar.
    if (pos == 0) {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      String date = format.format(questInfo.mDate);
      contentView.setText(questInfo.mMessage);
      timeView.setText(date);
      nameView.setText(questInfo.mUserName);
      if (questInfo.mUserImge != null)
        userImg.setImageBitmap(questInfo.mUserImge);
      else
        userImg.setImageResource(R.drawable.icon_me_normal);
    } else {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      String date = format.format(message.getTimestamp());
      // A message that is not text shows this placeholder instead of its content.
      String content = "暂不支持此消息类型";
      if (message instanceof AVIMTextMessage) {
        content = ((AVIMTextMessage) message).getText();
      }
      contentView.setText(content);
      timeView.setText(date);
      // The sender is matched against the asker first, then the answerer. A sender matching
      // neither leaves the name and avatar as they were from this recycled view's earlier binding.
      if (message.getFrom().equals(questInfo.mUserId)) {
        nameView.setText(questInfo.mUserName);
        if (questInfo.mUserImge != null)
          userImg.setImageBitmap(questInfo.mUserImge);
        else
          userImg.setImageResource(R.drawable.icon_me_normal);
      } else  if (message.getFrom().equals(answerItem.mAnswerUserId)){
        nameView.setText(answerItem.mAnswerUserName);
        if (answerItem.mAnswerUserImge != null)
          userImg.setImageBitmap(answerItem.mAnswerUserImge);
        else
          userImg.setImageResource(R.drawable.icon_me_normal);
      }

      // A failed message shows the error icon, a sending message shows the spinner, and any other
      // status hides the whole status area.
      if (AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed == message.getMessageStatus()) {
        errorView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.VISIBLE);
      } else if (AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending == message.getMessageStatus()) {
        errorView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
      } else {
        statusView.setVisibility(View.INVISIBLE);
      }
    }
  }

  public void showTimeView(boolean isShow) {
    // GONE frees the time's space in the layout, whereas INVISIBLE would keep it.
    timeView.setVisibility(isShow ? View.VISIBLE : View.GONE);
  }
}
