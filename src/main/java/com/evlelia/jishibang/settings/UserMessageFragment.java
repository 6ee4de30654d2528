/*
 * Shows the signed-in user's message list and opens a tapped message in a detail screen.
 * onCreateView sets up the host activity's action bar and bottom bar, finds the list view, then
 * initData posts a request carrying the session token. The response handler parses messageList
 * into mSystemMessages and only then attaches the adapter and click listener. The adapter and the
 * listener both index mSystemMessages by position, so rows and taps refer to the same entries.
 * Tapping a message whose status is 0 also posts an updateMessageRead request, which lowers the
 * stored messageCount by one on success.
 */
package com.evlelia.jishibang.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.bean.SystemMessage;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessageFragment extends Fragment {

    private MechanicalEngineerHelperActivity mContext;
    private ListView mListView;
    private MessageListAdapter mAdapter;
    /**
     * Stays null until a response with at least one message arrives; getCount treats null as zero
     * rows, and the click listener is attached only after this list is filled.
     */
    private List<SystemMessage> mSystemMessages = null;

    /**
     * Builds the detail bundle from the entry at the tapped position. The position maps straight
     * into mSystemMessages because getView renders that same list in order.
     */
    private AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {

            Bundle bundle = new Bundle();
            bundle.putString("messageTitle", mSystemMessages.get(position).getTitle());
            bundle.putString("messageContent", mSystemMessages.get(position).getContent());
            bundle.putString("messageDate", mSystemMessages.get(position).getSendTime());
            bundle.putString("webMessageId", mSystemMessages.get(position).getWebMessageId());
            // Only status 0 sends the read update; any other status opens the detail without a
            // request.
            if(mSystemMessages.get(position).getStatus() == 0){
                updateMessageRead(mSystemMessages.get(position).getWebMessageId());
            }

            // Switches fragments at once, without waiting for the read update above, whose handler
            // runs later.
            mContext.setTransactionFragment(SystemMessageItemFragment.class, bundle);

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.user_settings_message_fragment, container, false);
        // The cast means only MechanicalEngineerHelperActivity can host this fragment; every setup
        // call below goes through mContext, so it must be assigned first.
        mContext = (MechanicalEngineerHelperActivity) getActivity();
        setupActionBar();
        initBottomRadioGroup();
        initListView(view);
        // Must run after initListView, because the response handler writes to mListView.
        initData();


        return view;
    }

    private void initData() {

        // The session token from the stored user info authenticates the request; "method" names
        // the server operation.
        UserInfo mInfo = UserInfo.getInstance(mContext);
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("method", "jsb.api.getUserMessage");
        paramMap.put("sessionKey", mInfo.token);

        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {

                // A failure is only logged; the list stays as it was, empty on first load.
                Log.e("test", "onFailure:" + error.toString());

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Responses that HttpUtils.allowClient rejects are ignored entirely.
                if (HttpUtils.allowClient(responseBody)) {

                    String json = new String(responseBody);
                    try {

                        JSONObject result = new JSONObject(json);
                        // A missing or non-array messageList throws JSONException, which the catch
                        // below absorbs, leaving the list unchanged.
                        JSONArray array = result.getJSONArray("messageList");

                        // An empty array leaves mSystemMessages and any existing adapter
                        // untouched.
                        if (array.length() > 0) {

                            mSystemMessages = new ArrayList<SystemMessage>();

                            for (int i = 0; i < array.length(); i++) {
                                // Each element is re-parsed from its string form; for an object
                                // element getString yields its JSON text, so this gives the same
                                // object.
                                JSONObject data = new JSONObject(array.getString(i));

                                String title = data.getString("title");
                                String content = data.getString("content");
                                String sendTime = data.getString("sendTime");
                                // Keeps only the text before the first whitespace run: "day time"
                                // becomes "day", and a value with no whitespace is kept whole.
                                sendTime = sendTime.split("\\s++")[0];

                                String messageId = data.getString("messageId");
                                // A missing key or non-integer status throws out of the loop, so
                                // no adapter is attached for this response even though
                                // mSystemMessages already holds the entries parsed so far.
                                int status = data.getInt("status");

                                SystemMessage message = new SystemMessage(title, content, sendTime, messageId, status);

                                mSystemMessages.add(message);


                            }

                            // The adapter holds no copy of the data; it reads mSystemMessages of
                            // the enclosing fragment on every call.
                            mAdapter = new MessageListAdapter(mContext);
                            mListView.setAdapter(mAdapter);
                            mListView.setOnItemClickListener(oicl);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        };
        // Returns at once; the handler above runs later, so the list shows nothing until the
        // response arrives.
        HttpUtils.asyncHttpClientPost(paramMap, responseHandler);

    }

    private void setupActionBar() {
        mContext.setActionBarStyle(1005);
        mContext.setActionBarCustomTitle(R.string.fragment_settings_message_title);
    }

    private void initBottomRadioGroup() {
        mContext.setBottomRadioGroupVisible(this, false);
    }

    private void initListView(View view) {

        mListView = (ListView) view.findViewById(R.id.setting_message_listView);

    }

    /**
     * Row count and content come from the enclosing fragment's mSystemMessages. getItem returns
     * null and getItemId 0, so the click listener works from the position alone.
     */
    class MessageListAdapter extends BaseAdapter {

        private int debug;
        private Context mContext;
        private LayoutInflater mInflater;

        public MessageListAdapter(Context ctx, int debug) {

            mContext = ctx;
            this.debug = debug;
        }

        public MessageListAdapter(Context ctx) {

            mContext = ctx;
        }

        @Override
        public int getCount() {

            return mSystemMessages == null ? 0 : mSystemMessages.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled row reuses the ViewHolder stored in its tag, skipping the findViewById
            // lookups made only when a row is first inflated.
            if (convertView == null) {

                holder = new ViewHolder();
                mInflater = LayoutInflater.from(mContext);
                convertView = mInflater.inflate(R.layout.settings_message_item_view, null);

                holder.mImge = (ImageView) convertView.findViewById(R.id.list_img);
                holder.mTitle = (TextView) convertView.findViewById(R.id.system_message_title);
                holder.mMessage = (TextView) convertView.findViewById(R.id.system_message_content);
                holder.mDate = (TextView) convertView.findViewById(R.id.system_message_sendtime);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }

            // position is below getCount, so the index is within mSystemMessages.
            SystemMessage message = mSystemMessages.get(position);

            holder.mTitle.setText(message.getTitle());
            holder.mMessage.setText(message.getContent());
            holder.mDate.setText(message.getSendTime());

            return convertView;
        }

        class ViewHolder {

            public ImageView mImge;
            public TextView mTitle;
            public TextView mMessage;
            public TextView mDate;
        }

    }

    /**
     * Posts the read mark for one message id with the session token and ignores failures. On
     * success the response body is not inspected: the stored messageCount string is parsed,
     * lowered by one and saved, so "3" becomes "2".
     */
    private void updateMessageRead(String id){

        // final so the anonymous handler can read and update the same UserInfo instance.
        final UserInfo userinfo = UserInfo.getInstance(mContext);
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("method", "jsb.api.updateMessageRead");
        paramMap.put("sessionKey", userinfo.token);
        paramMap.put("messageId", id);
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String message = userinfo.messageCount;
                // A messageCount that is not a decimal integer makes Integer.valueOf throw inside
                // this callback, and nothing is saved.
                message = String.valueOf((Integer.valueOf(message)-1));
                userinfo.messageCount = message;
                userinfo.upDataUserInfo();
            }
            @Override
            public void onFinish() {
                super.onFinish();
            }
        };

        HttpUtils.asyncHttpClientPost(paramMap, responseHandler);

    }

}
