/*
 * Shows the instant-messaging conversation of one answer to a question, and lets its two
 * participants send text in it. setConversation must run before the view is created, because
 * onCreateView, onResume and fetchMessages all read mAnswerInfo and mQuestInfo. fetchMessages
 * opens an IM client, finds the conversation by id and loads the newest mPage messages into the
 * adapter. Pull-to-refresh then pages in older messages before the first one shown. A click sends
 * text after a short delay, and other users' messages arrive through onMessage. On back press, the
 * latest reply and question texts are posted to the server if this session sent anything.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.MyApplication;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

public class ChatFragment extends BackHandledFragment implements View.OnClickListener, MyApplication.MessageHandler {
    private View mView;
    private MechanicalEngineerHelperActivity mContext;
    private QuestionItemInfo mQuestInfo;
    private AnswerItemInfo mAnswerInfo;
    private EditText mInputEdit;
    private Button mSendButton;

    private AVIMConversation imConversation;

    private RecyclerView recyclerView;
    private LinearLayout inputBottomBar;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private MultipleItemAdapter itemAdapter;
    AVIMClient client;
    /**
     * A message count rather than a page index: the first load and each pull-to-refresh request at
     * most 5 messages.
     */
    private int mPage = 5;
    private Handler mHandler = new Handler();

    private boolean mNeedUpdata = false; //当聊天记录修改时此状态应该为真
    /**
     * Runs 300 ms after the last click, reading the input text at that moment; it sends only for
     * the asker or the answerer.
     */
    private Runnable mSend = new Runnable() {
        @Override
        public void run() {
            String messgae = mInputEdit.getText().toString();
            UserInfo userInfo = UserInfo.getInstance(mContext);
            // Nothing is sent, and nothing marked changed, before the conversation is found.
            if (messgae != null && messgae.length() > 0 && imConversation != null &&
                    (userInfo.userId.equals(mAnswerInfo.mAnswerUserId) || userInfo.userId.equals(mQuestInfo.mUserId))) {
                sendMessage(messgae);
                // This is set only after a send passes every check, so upDataAnswerInfo contacts
                // the server only if this session sent something.
                mNeedUpdata = true;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(com.evlelia.jishibang.R.layout.chat_fragment, container, false);
        mContext = (MechanicalEngineerHelperActivity) getActivity();

        recyclerView = (RecyclerView) mView.findViewById(R.id.fragment_chat_rv_chat);
        refreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.fragment_chat_srl_pullrefresh);
        inputBottomBar = (LinearLayout) mView.findViewById(R.id.fragment_chat_inputbottombar);
        mInputEdit = (EditText) mView.findViewById(R.id.input_bottom_bar_et_content);
        mSendButton = (Button) mView.findViewById(R.id.input_bottom_bar_btn_send);


        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets both info objects, so setConversation must already have run;
        // mAnswerInfo is dereferenced again just below for the tag.
        itemAdapter = new MultipleItemAdapter(mContext, mAnswerInfo, mQuestInfo);
        recyclerView.setAdapter(itemAdapter);
        refreshLayout.setEnabled(true);

        mSendButton.setOnClickListener(this);
        inputBottomBar.setTag(mAnswerInfo.mConversationId);
        // This is asynchronous: imConversation stays null until the conversation query returns,
        // and until then sends and received messages are dropped.
        fetchMessages();
        return mView;
    }

    @Override
    public void onResume() {
        UserInfo userInfo = UserInfo.getInstance(mContext);
        // Only a logged-in asker or answerer, with the question status at 1, gets the input bar;
        // everyone else sees the chat read-only.
        if (Utils.getUserLogInStatus(mContext) &&
                (userInfo.userId.equals(mQuestInfo.mUserId)||userInfo.userId.equals(mAnswerInfo.mAnswerUserId))
                && mQuestInfo.mStatus == 1) {
            inputBottomBar.setVisibility(View.VISIBLE);
            mSendButton.setOnClickListener(this);
            mInputEdit.setText("");
        } else {
            inputBottomBar.setVisibility(View.GONE);
        }

        // Registering on every resume routes new IM messages to onMessage.
        MyApplication.CustomMessageHandler.setMessageHandler(this);

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Older history is anchored on the earliest loaded message; with nothing loaded
                // the spinner simply stops.
                AVIMMessage message = itemAdapter.getFirstMessage();
                if (null == message) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // This asks for up to mPage messages sent before the anchor's id and timestamp.
                imConversation.queryMessages(message.getMessageId(), message.getTimestamp(), mPage, new AVIMMessagesQueryCallback() {
                    @Override
                    public void done(List<AVIMMessage> list, AVIMException e) {
                        refreshLayout.setRefreshing(false);
                        if (filterException(e)) {
                            if (list != null && list.size() > 0) {
                                itemAdapter.addMessageList(list);
                                recyclerView.setLayoutManager(layoutManager);
                                itemAdapter.notifyDataSetChanged();
                                // After older messages are added, the view jumps to the top row.
                                layoutManager.scrollToPositionWithOffset(0,0);
                            }
                        }
                    }
                });
            }
        });
    }

    public void setConversation(AnswerItemInfo item, QuestionItemInfo questInfo){
        mAnswerInfo = item;
        mQuestInfo = questInfo;
    }

    private void fetchMessages(){
        boolean inchat = false;
        UserInfo userInfo = UserInfo.getInstance(mContext);
        if (userInfo.userId.equals(mAnswerInfo.mAnswerUserId) || userInfo.userId.equals(mQuestInfo.mUserId)){
             inchat = true;
        }

        // A participant opens the client under their own id; a viewer outside the chat opens it
        // under the asker's id so the conversation can still be read.
        AVIClientManager.getInstance().getClient(inchat?userInfo.userId:mQuestInfo.mUserId, new AVIMClientCallback(){
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                // When no client comes back, the manager's current client is used instead, and the
                // error is not inspected.
                if (avimClient == null){
                    client = AVIClientManager.getInstance().getAVIMClient();
                } else {
                    client = avimClient;
                }
                AVIMConversationQuery query = client.getQuery();
                query.whereEqualTo("objectId", mAnswerInfo.mConversationId);
                query.findInBackground(new AVIMConversationQueryCallback() {
                    @Override
                    public void done(List<AVIMConversation> convs, AVIMException e) {
                        // If the lookup fails or finds nothing, imConversation stays null, which
                        // keeps send, receive and resend inert.
                        if (e == null && convs != null && convs.size() > 0) {
                            imConversation = convs.get(0);
                            imConversation.queryMessages(mPage, new AVIMMessagesQueryCallback() {
                                @Override
                                public void done(List<AVIMMessage> list, AVIMException e) {
                                    if (filterException(e)) {
                                        // This replaces the whole list and then scrolls to the
                                        // newest row.
                                        itemAdapter.setMessageList(list);
                                        recyclerView.setAdapter(itemAdapter);
                                        recyclerView.setLayoutManager(layoutManager);
                                        itemAdapter.notifyDataSetChanged();
                                        scrollToBottom();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * The message is shown optimistically before sending; the callback re-renders the list so the
     * row's status moves off Sending to sent or failed.
     */
    private void sendMessage(String text) {
        if (imConversation == null || text == null) {
            return;
        }
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        itemAdapter.addMessage(message);
        recyclerView.setLayoutManager(layoutManager);
        itemAdapter.notifyDataSetChanged();
        scrollToBottom();
        imConversation.sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                // The input is cleared in both the success and the failure case, since the
                // exception is not checked.
                mInputEdit.setText("");
                recyclerView.setLayoutManager(layoutManager);
                itemAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * This appends one incoming message and scrolls down; nothing happens before the conversation
     * is loaded.
     */
    public void onReceiveMessage(AVIMMessage event) {
        if (imConversation == null || event == null) {
            return;
        }
        itemAdapter.addMessage(event);
        recyclerView.setLayoutManager(layoutManager);
        itemAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    public void onEvent(ImTypeMessageResendEvent resendEvent) {
        if (imConversation == null || resendEvent == null) {
            return;
        }
        // Only failed messages that belong to this conversation are resent.
        if (AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed == resendEvent.message.getMessageStatus()
                && imConversation.getConversationId().equals(resendEvent.message.getConversationId())) {
            imConversation.sendMessage(resendEvent.message, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    recyclerView.setLayoutManager(layoutManager);
                    itemAdapter.notifyDataSetChanged();
                }
            });
            // This re-renders right away so the row shows its sending state, and again when the
            // send callback returns.
            recyclerView.setLayoutManager(layoutManager);
            itemAdapter.notifyDataSetChanged();
        }
    }

    private void scrollToBottom() {
        // This scrolls to the last adapter position; with 6 items it goes to position 5.
        layoutManager.scrollToPositionWithOffset(itemAdapter.getItemCount() - 1, 0);
    }

    /**
     * Returns true when there is no error; otherwise it prints the stack trace and returns false.
     */
    protected boolean filterException(Exception e) {
        if (e != null) {
            e.printStackTrace();
            return false;
        } else {
            return true;
        }
    }

    private void upDataAnswerInfo(){
        final ArrayList<AVIMMessage> list = (ArrayList<AVIMMessage>) itemAdapter.getMessageList();
        String userlast = null;
        String createlast = null;
        String date = null;
        SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Index 0 is the question row; the messages start at 1.
        for (int i=list.size()-1;i>0&&(userlast == null||createlast == null);i--){
            AVIMMessage msg = list.get(i);
            if (msg.getFrom().equals(mAnswerInfo.mAnswerUserId)){
                if (userlast == null) {
                    userlast = ((AVIMTextMessage) msg).getText();
                    if (date == null)
                        date = sDateFormat.format(msg.getTimestamp());
                }
            }
            if (msg.getFrom().equals(mQuestInfo.mUserId)){
                if (createlast == null) {
                    createlast = ((AVIMTextMessage) msg).getText();
                    if (date == null)
                        date = sDateFormat.format(msg.getTimestamp());
                }
            }
        }
        // The scan always runs, but the request is sent only after a send in this session.
        if (mNeedUpdata) {
            final UserInfo userInfo = UserInfo.getInstance(mContext);
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("method", "jsb.api.updateReply");
            paramMap.put("sessionKey", userInfo.token);
            paramMap.put("conversationId", imConversation.getConversationId());
            if (userlast != null) {
                paramMap.put("lastReply", userlast);
            }
            if (createlast != null)
                paramMap.put("lastAsk", createlast);
            // updateTime is the timestamp of whichever of the two found messages is newer.
            paramMap.put("updateTime", date);
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (HttpUtils.allowClient(responseBody)) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (Utils.DEBUG)
                        error.printStackTrace();
                }

                @Override
                public void onFinish() {
                    // onFinish runs after both success and failure, so the adapter is restarted
                    // either way.
                    itemAdapter.restart();
                    super.onFinish();
                }
            };
            HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
        }
    }

    @Override
    public boolean onBackPressed() {
        Utils.collapseSoftInputMethod(mContext);
        // The summary is pushed before leaving the chat; the keyboard is hidden first.
        upDataAnswerInfo();
        return false;
    }

    @Override
    public void onClick(View v) {
        // Removing the pending post first collapses clicks less than 300 ms apart into one send.
        mHandler.removeCallbacks(mSend);
        mHandler.postDelayed(mSend, 300);
    }

    @Override
    public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        UserInfo userInfo = UserInfo.getInstance(mContext);
        // A message is accepted only if it belongs to this answer's conversation, the current user
        // is a member and the fragment is visible.
        if (message.getConversationId().equals(mAnswerInfo.mConversationId)
                && conversation.getMembers().contains(userInfo.userId)
                && this.isVisible()){
            // The user's own messages are skipped, since sendMessage already added them locally.
            if (!message.getFrom().equals(userInfo.userId)){
                onReceiveMessage(message);
            }
        }
    }
}
