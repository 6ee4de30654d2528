/*
 * Posts the user's answer to a question as a LeanCloud instant-messaging text and records it as a
 * reply. A commit tap checks that the text is not empty, then a delayed runnable shows a progress
 * dialog with a 30-second timeout and searches for a conversation tagged with the question id
 * between the asker and the current user. If one is found, the text is sent and the reply record
 * is updated; otherwise a conversation is created, the text is sent and a new reply is submitted.
 * The overrides onsubmitReplyFinish and onAllFinish note whether the list needs a reload, close
 * the dialog, cancel the timeout and open the question list. setQuestionMessage must precede
 * onCreateView, because findView reads mQuestionItemInfo.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerFragment extends BackHandledFragment implements View.OnClickListener,
        BackHandledFragment.OnSubmitReplyCallback {
    private QuestionItemInfo mQuestionItemInfo;
    private TextView mQuestionText;
    private EditText mAnswerEdit;
    /**
     * Snapshot of the answer text taken at the click; it is used both for the chat message and for
     * the reply record.
     */
    private String mAnswerMessage;
    /**
     * Set only inside the query or create callbacks; sendMessage and both server calls read it, so
     * they run only after it is set.
     */
    private AVIMConversation mAVIMConversation;
    private MechanicalEngineerHelperActivity mContext;
    private ProgressDialog mDialog;
    private View mView;
    /**
     * Written by onsubmitReplyFinish and read again in onAllFinish.
     */
    private boolean mUpdata = false;
    private Handler mHandler = new Handler();
    /**
     * The dialog and timeout are created only when no dialog is showing, so a repeated run does
     * not stack dialogs or timeouts; the conversation lookup still starts each time.
     */
    Runnable start = new Runnable() {

        @Override
        public void run() {
            if (mDialog == null || !mDialog.isShowing()) {
                mDialog = ProgressDialog.show(mContext, "", "问题提交中...", false);
                // If the dialog is still up after 30 s, the dismiss runnable shows a failure toast
                // and closes it; onAllFinish cancels this on success.
                mHandler.postDelayed(dismiss, 30000);
            }
            getAVIMConversation();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.answer_fragment, container, false);
        mContext = (MechanicalEngineerHelperActivity) getActivity();
        findView();
        setupActionBar();
        initBottomRadioGroup();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mQuestionText = null;
        // Each resume clears the answer field, so a previous answer is not resent.
        mAnswerEdit.setText("");
    }

    private void findView() {
        mQuestionText = (TextView) mView.findViewById(R.id.answer_message);
        mQuestionText.setText(mQuestionItemInfo.mMessage);
        mAnswerEdit = (EditText) mView.findViewById(R.id.answer_edit);
    }

    private void setupActionBar() {
        mContext.setActionBarStyle(1006);
        mContext.setActionBarCustomTitle(R.string.answer);
        mContext.setActionBarMessageText(R.string.fragment_settings_commit);
        mContext.setActionBarMessageListener(this);
    }

    private void initBottomRadioGroup() {
        mContext.setBottomRadioGroupVisible(this, false);
        mContext.setTopRadioGroupModen(1014);
    }

    public void setQuestionMessage(QuestionItemInfo itemInfo) {
        mQuestionItemInfo = itemInfo;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The text is read on every click, before the button id is checked.
        mAnswerMessage = mAnswerEdit.getText().toString();
        switch (v.getId()) {
            case R.id.action_bar_msgbtn:
                // Empty text only shows a reminder and schedules nothing.
                if (mAnswerMessage == null || mAnswerMessage.length() < 1) {
                    final GlobalDialog.Maker maker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
                    maker.setEnterText("知道了");
                    maker.setRemindMessage("请填写问题内容！");
                    maker.show();
                    return;
                }
                // Same debounce as the reward screen: a tap within 200 ms of the last one replaces
                // the pending run.
                mHandler.removeCallbacks(start);
                mHandler.postDelayed(start, 200);
                break;
            default:
                break;
        }
    }

    /**
     * true means the conversation was just created, so a new reply record is submitted; false
     * means it already existed, so the existing record is updated. A send error stops the chain,
     * leaving the dialog up until the 30 s timeout.
     */
    private void sendMessage(final boolean frist) {
        AVIMTextMessage msg = new AVIMTextMessage();
        msg.setText(mAnswerMessage);
        mAVIMConversation.sendMessage(msg, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                if (e == null) {
                    if (frist) {
                        createAnswerToServer();
                    } else {
                        updataAnswerToServer();
                    }
                }
            }

        });
    }

    private void createAnswerToServer() {
        // The question id, conversation id and text create the reply; the result comes back
        // through this fragment's callback.
        submitReply(mQuestionItemInfo.mObjectId, mAVIMConversation.getConversationId(),
                mAnswerMessage, this);
    }

    private void updataAnswerToServer() {
        // The update is keyed by the conversation id alone; the question id is not passed.
        updateReply(mAVIMConversation.getConversationId(), mAnswerMessage, this);
    }

    private void getAVIMConversation() {
        final UserInfo userInfo = UserInfo.getInstance(mContext);
        final String createUserId = mQuestionItemInfo.mUserId;
        // These attributes are attached to a newly created conversation, and the query below
        // matches on the same questionId key, so a later answer by the same user finds that
        // conversation.
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("questionId", mQuestionItemInfo.mObjectId);
        final AVIMClient client = AVIClientManager.getInstance().getAVIMClient();
        AVIMConversationQuery query = client.getQuery();
        query.whereEqualTo("questionId", mQuestionItemInfo.mObjectId);
        query.withMembers(Arrays.asList(createUserId, userInfo.userId));
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> convs, AVIMException e) {
                if (e == null) {
                    // When several conversations match, the first one returned is used.
                    if (convs != null && convs.size() > 0) {
                        mAVIMConversation = convs.get(0);
                        sendMessage(false);
                    } else {
                        // The new conversation lists the asker and the current user as members and
                        // uses the question text as its name.
                        client.createConversation(Arrays.asList(createUserId, userInfo.userId),
                                mQuestionItemInfo.mMessage, map, false, false, new AVIMConversationCreatedCallback() {
                                    @Override
                                    public void done(AVIMConversation conv, AVIMException e) {
                                        // Query and create errors end the flow silently; only the
                                        // 30 s timeout tells the user.
                                        if (e == null) {
                                            mAVIMConversation = conv;
                                            sendMessage(true);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    @Override
    public void onsubmitReplyFinish(boolean updata) {
        // Stored so that onAllFinish can reload the list as well.
        mUpdata = updata;
        final QuestionAndAnswerFragment fragment = (QuestionAndAnswerFragment) mContext.mFragmentMapManager
                .getFragment(QuestionAndAnswerFragment.class);
        if (mUpdata) {
            fragment.setUpdateList();
        }
    }

    @Override
    protected void onAllFinish() {
        Utils.collapseSoftInputMethod(mContext);
        // Cancelling the timeout keeps a success from also showing the failure toast.
        mHandler.removeCallbacks(dismiss);
        final QuestionAndAnswerFragment fragment = (QuestionAndAnswerFragment) mContext.mFragmentMapManager
                .getFragment(QuestionAndAnswerFragment.class);
        final QuestionListFragment nextfragment = (QuestionListFragment) mContext.mFragmentMapManager
                .getFragment(QuestionListFragment.class);
        if (mUpdata) {
            fragment.setUpdateList();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The question list is opened by question id, not by the object, so it shows this
        // question.
        nextfragment.setQuestionId(mQuestionItemInfo.mObjectId);
        mContext.setTransactionFragment(nextfragment);
        super.onAllFinish();
    }

    Runnable dismiss = new Runnable() {
        @Override
        public void run() {
            if (mDialog != null && mDialog.isShowing()) {
                Toast.makeText(mContext, "提交失败！", Toast.LENGTH_SHORT).show();
                mDialog.dismiss();
            }
        }
    };

}
