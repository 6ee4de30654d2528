/*
 * Shows and edits the user's followed car brands, kept in step with a server. onCreateView styles
 * the action bar with this fragment as the message-button listener, requests the followed brands
 * and wires the button that opens SelectCarBrandFragment. The request callback fills mMap with
 * code-to-name pairs and sends SHOW_ATTENTION_BRAND to handler, which swaps the placeholder layout
 * for the list. The action-bar button toggles the adapter between modes 1032 and 1031, and both
 * leaving edit mode and addBrand send all brand names back through saveAttentionData. mMap is
 * shared by the fetch callback, addBrand, onClick, the adapter and saveAttentionData.
 */
package com.evlelia.jishibang.attention;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.CarListAdapter;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.SelectCarBrandFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttentionCarFragment extends BackHandledFragment implements View.OnClickListener{
    protected static final int SHOW_ATTENTION_BRAND = 0;

    private MechanicalEngineerHelperActivity mContext;
    private View mView = null;

    /**
     * Brand code to brand name. It stays null until the fetch returns a non-empty list or addBrand
     * runs, and onClick treats null as having no followed brands.
     */
    private Map<String, String> mMap = null;
    private LinearLayout mLayout;
    private ListView mListView;

    private CarListAdapter adapter = null;
    /**
     * True means the list is in mode 1031 and the next action-bar press enters mode 1032; handler
     * sets it once the adapter exists.
     */
    private boolean isEdit = false;

    //添加关注品牌并保存
    public void addBrand(String[] selectedBrand) {
        if(mMap == null){
            mMap = new HashMap<String, String>();
        }
        if(!mMap.containsKey(selectedBrand[0])){
            mMap.put(selectedBrand[0], selectedBrand[1]);
            saveAttentionData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = (MechanicalEngineerHelperActivity) getActivity();
        mView = inflater.inflate(R.layout.attention_car_fragment, container, false);

        setupActionBar();
        initBottomRadioGroup();
        initListView(mView);
        initButton(mView);
        return mView;
    }

    private void initListView(View view) {
        mLayout = (LinearLayout) view.findViewById(R.id.attention_car_linearlayout);
        mListView = (ListView) view.findViewById(R.id.attention_car_listview);

        UserInfo userInfo = UserInfo.getInstance(mContext);
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("method", "jsb.api.getFollowBrand");
        paramMap.put("sessionKey", userInfo.token);
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is parsed only when HttpUtils.allowClient accepts it.
                if (HttpUtils.allowClient(responseBody)) {
                    String json = new String(responseBody);
                    JSONArray result;
                    try {
                        result = new JSONObject(json).getJSONArray("brandList");
                        // An empty brandList leaves mMap as it was, null on first load, so handler
                        // keeps the placeholder visible. A parse error skips the message entirely.
                        if(result.length() > 0){
                            mMap = new HashMap<String, String>();
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject obj = result.getJSONObject(i);
                                String code = obj.getString("code");
                                String name = obj.getString("name");
                                // A code repeated in the response keeps the last name seen.
                                mMap.put(code, name);
                            }
                        }
                        // View changes go through handler rather than being made inside this
                        // callback.
                        handler.sendEmptyMessage(SHOW_ATTENTION_BRAND);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        };
        HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
    }

    private void initButton(View view) {
        Button mBtn = (Button)view.findViewById(R.id.attention_car_save_btn);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.setTransactionFragment(SelectCarBrandFragment.class);
            }
        });
    }

    private void setupActionBar() {
        mContext.setActionBarStyle(1006);
        mContext.setActionBarCustomTitle(R.string.fragment_attention_car_brand);
        mContext.setActionBarMessageText(R.string.actionbar_attention_edit);
        // Routes the action-bar message button to this fragment's onClick.
        mContext.setActionBarMessageListener(this);
    }

    private void initBottomRadioGroup() {
        mContext.setBottomRadioGroupVisible(this, false);
    }

    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_ATTENTION_BRAND:
                    //data avaliable, show the ListView
                    if(mMap != null){
                        mLayout.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        // Starts the adapter in mode 1031, the same mode onClick restores when
                        // editing ends.
                        adapter = new CarListAdapter(mContext, mMap, 1031);
                        mListView.setAdapter(adapter);
                        isEdit = true;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.action_bar_msgbtn:
                // With no brands loaded the press only toasts and neither the mode nor isEdit
                // changes.
                if(mMap == null){
                    Utils.toast(mContext, "暂无关注品牌");
                    break;
                }

                //1:Complete
                //0:Edit
                if(isEdit){
                    mContext.setActionBarMessageText(R.string.actionbar_attention_edit_complete);
                    adapter.setModen(1032);
                }else{
                    mContext.setActionBarMessageText(R.string.actionbar_attention_edit);
                    adapter.setModen(1031);
                    // Saving happens only on the press that leaves edit mode.
                    saveAttentionData();
                }
                // Redraws all rows so they reflect the mode just set.
                adapter.notifyDataSetChanged();
                isEdit = !isEdit;
                break;
            default:
                break;
        }
    }

    /**
     * Joins every brand name, not code, with commas and posts it as followBrand; mMap must be
     * non-null, which both callers ensure. HashMap order is not fixed, so the order of names can
     * vary. Example: names "n1" and "n2" build "n1,n2," and the last comma is cut to give "n1,n2";
     * an empty map sends no followBrand at all.
     */
    private void saveAttentionData() {
        UserInfo userInfo = UserInfo.getInstance(mContext);
        StringBuffer mBuffer = new StringBuffer();
        Iterator<Map.Entry<String, String>> entryIterator = mMap.entrySet().iterator();
        while(entryIterator.hasNext()){
            Map.Entry<String, String> entry = entryIterator.next();
            mBuffer.append(entry.getValue() + ",");
        }
        Map<String, String> paramMap = new HashMap<String, String>();
        if(mBuffer.length() > 0){
            String followBrand = mBuffer.substring(0, mBuffer.length()-1);
            paramMap.put("followBrand", followBrand);
        }
        paramMap.put("method", "jsb.api.updateFollowBrand");
        paramMap.put("sessionKey", userInfo.token);
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (HttpUtils.allowClient(responseBody)) {
                    String json = new String(responseBody);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures are only logged; mMap keeps its local changes.
                Log.e("test", "onFailure:"+error.toString());
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        };
        HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
    }
}
