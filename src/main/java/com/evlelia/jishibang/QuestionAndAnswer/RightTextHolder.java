/*
 * Holds the views of one chat row and fills them either from the question itself at position 0 or
 * from an instant message. For a message, bindData shows the text of text messages or a fixed
 * notice for other types. It picks the name and avatar by matching the sender id against the asker
 * and then the answerer, and maps the message status onto the error icon and progress bar.
 * showTimeView is separate so the caller decides, row by row, whether the timestamp takes up
 * space.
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

public class RightTextHolder extends RecyclerView.ViewHolder {

    protected TextView timeView;
    protected TextView contentView;
    protected TextView nameView;
    protected FrameLayout statusView;
    protected ProgressBar loadingBar;
    protected ImageView errorView;
    private CircleImageView userImg;

    public RightTextHolder(View itemView) {
        super(itemView);
        timeView = (TextView) itemView.findViewById(R.id.chat_right_text_tv_time);
        contentView = (TextView) itemView.findViewById(R.id.chat_right_text_tv_content);
        nameView = (TextView) itemView.findViewById(R.id.chat_right_text_tv_name);
        statusView = (FrameLayout) itemView.findViewById(R.id.chat_right_text_layout_status);
        loadingBar = (ProgressBar) itemView.findViewById(R.id.chat_right_text_progressbar);
        errorView = (ImageView) itemView.findViewById(R.id.chat_right_text_tv_error);
        userImg = (CircleImageView) itemView.findViewById(R.id.user_img);
    }

    public void bindData(AVIMMessage message, QuestionItemInfo questInfo, AnswerItemInfo answerItemInfo, int position) {
        // Position 0 reads only questInfo, so message is not used there. The status area is
        // hidden at position 0, as a reused holder may still show a message's status.
        if (position == 0) {
            statusView.setVisibility(View.INVISIBLE);
            // Time is shown to the minute in SimpleDateFormat's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String time = dateFormat.format(questInfo.mDate);
            contentView.setText(questInfo.mMessage);
            timeView.setText(time);
            // 设置用户名称
            nameView.setText(questInfo.mUserName);
            // 设置用户头像
            if (questInfo.mUserImge != null) {
                userImg.setImageBitmap(questInfo.mUserImge);
            } else {
                userImg.setImageResource(R.drawable.icon_me_normal);
            }
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // SimpleDateFormat.format accepts a Number as epoch milliseconds, so the boxed
            // timestamp is formatted directly.
            String time = dateFormat.format(Long.valueOf(message.getTimestamp()));
            // Message types other than text show this fixed notice instead of their content.
            String content = "暂不支持此消息类型";
            if (message instanceof AVIMTextMessage) {
                AVIMTextMessage textMessage = (AVIMTextMessage) message;
                content = textMessage.getText();
            }
            contentView.setText(content);
            timeView.setText(time);
            // 设置用户名称
            String from = message.getFrom();
            // The asker is checked first. If the sender matches neither the asker nor the
            // answerer, name and avatar are not set and keep what the reused holder last showed.
            if (from.equals(questInfo.mUserId)) {
                nameView.setText(questInfo.mUserName);
                // 设置用户头像
                if (questInfo.mUserImge != null) {
                    userImg.setImageBitmap(questInfo.mUserImge);
                } else {
                    userImg.setImageResource(R.drawable.icon_me_normal);
                }
            } else if (from.equals(answerItemInfo.mAnswerUserId)) {
                nameView.setText(answerItemInfo.mAnswerUserName);
                // 设置用户头像
                if (answerItemInfo.mAnswerUserImge != null) {
                    userImg.setImageBitmap(answerItemInfo.mAnswerUserImge);
                } else {
                    userImg.setImageResource(R.drawable.icon_me_normal);
                }
            }
            // Failed shows the error icon, sending shows the progress bar, and any other status
            // hides the whole status area.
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

    public void showTimeView(boolean show) {
        // GONE removes the time view's space from the layout, unlike the INVISIBLE used for the
        // status area.
        timeView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
