/*
 * Shows documents of four types in a pull-to-refresh list with one tab per type, loading them from
 * the server twenty rows at a time. Selecting a tab calls loadDocument, which reuses that type's
 * cached adapter or starts getCarInfo. getCarInfo appends the next page to the type's row list,
 * while onRefreshData replaces the list with the first page. All three communicate with the views
 * only through mHandler messages, and scrolling to the end of the list requests the next page. The
 * custom action bar leads to the search screen, or through a popup to a camera upload that
 * requires a signed-in user.
 */
package com.evlelia.jishibang.document;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.AbstractSpinerAdapter;
import com.evlelia.jishibang.CustemObject;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.RegisterOrLoginActivity;
import com.evlelia.jishibang.bean.HomeListCarInfo;
import com.evlelia.jishibang.homelist.HomeListAdapter;
import com.evlelia.jishibang.homelist.HomeListShowItemFragment;
import com.evlelia.jishibang.homelist.PullToRefreshBase;
import com.evlelia.jishibang.homelist.PullToRefreshListView;
import com.evlelia.jishibang.homelist.TitleVerticalPopWindow;
import com.evlelia.jishibang.homelist.UpLoadImageFragment;
import com.evlelia.jishibang.search.CarSearchFragment;
import com.evlelia.jishibang.search.HomeOrDocumentSearchFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen fragment for the document tabs. It listens to its own camera button, its popup, list item
 * clicks and list scrolling.
 */
public class DocumentFragment extends BackHandledFragment implements View.OnClickListener,
        AbstractSpinerAdapter.IOnItemSelectListener, CarSearchFragment,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Entries checked by the popup item callback onItemClick(int). Nothing shown here adds to it.
     */
    private List<CustemObject> mNameList = new ArrayList<CustemObject>();
    private View view;
    /**
     * The hosting activity, which provides the action bar setup, fragment switching and picture
     * path helpers used here.
     */
    private MechanicalEngineerHelperActivity mContext;
    private View mTitleView;
    private ActionBar mActionBar;
    private ImageButton mCameraButton;
    private TitleVerticalPopWindow mPopupWindow;
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    private HomeListAdapter mHomeListAdapter;
    private RadioGroup mRg;
    private ProgressDialog mDialog;
    /**
     * Tab index to type name; the index matches currentFileType, currentPageIndex and the order of
     * the radio buttons. The name is sent as the fileType parameter and keys both documentMap and
     * mCarInfosMap.
     */
    private String[] fileTypeArray = {"维修手册", "电路图", "工艺", "案例"};
    /**
     * Adapter last built for each type name, so switching back to a tab can show it without a
     * request.
     */
    private Map<String, HomeListAdapter> documentMap = new HashMap<>();
    private int currentFileType = 0;
    /**
     * Rows gathered so far for each type name. getCarInfo appends each page to it, and
     * onRefreshData replaces it with a fresh first page.
     */
    private Map<String, List<HomeListCarInfo>> mCarInfosMap = new HashMap<>();
    /**
     * Set from outside through setReLoad. The next loadDocument consumes it and drops every cache.
     */
    private boolean reLoad = false;
    private ImageView defaultImage;

    /**
     * Message codes handled by mHandler.
     */
    private static final int SHOW_CAR_LIST = 0;
    private static final int LOAD_CAR_FAIL = 1;
    private static final int LIST_RESTART_MSG = 2;
    private static final int SHOW_EMPTY = 3;

    /**
     * Only records the flag. Nothing reloads until the next loadDocument, run by a tab change or
     * the initial delayed load.
     */
    public void setReLoad(boolean reLoad) {
        this.reLoad = reLoad;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across calls, so listeners and caches are set up only once per
        // fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.document_fragment, container, false);
            mContext = (MechanicalEngineerHelperActivity) getActivity();
            mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.home_list_view);
            mListView = mPullRefreshListView.getRefreshableView();
            initList();
            mListView.setOnItemClickListener(this);
            mListView.setOnScrollListener(this);
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onRefreshData(fileTypeArray[currentFileType]);
                }
            });
            mRg = (RadioGroup) view.findViewById(R.id.document_topRg);
            defaultImage = (ImageView) view.findViewById(R.id.default_iv);
            ((RadioButton) mRg.findViewById(R.id.maintenance_btn)).setChecked(true);
            mRg.setOnCheckedChangeListener(checkedChangeListener);
        }
        // A view reused from an earlier call may still be attached to its old container. It is
        // detached here because the framework refuses to add a view that already has a parent.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // The action bar and bottom bar are set up on every call, since another fragment may have
        // changed them while this one was away.
        setupActionBar();
        initRadioGroup();
        return view;
    }

    /**
     * Loads the current tab 300 ms later through rollRunnable.
     */
    private void initList() {
        mHandler.postDelayed(rollRunnable, 300);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The same map is reused for every request, so keys set by callers (for example keyWords) stay
     * in place across later requests until clearParamMap.
     */
    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public void clearParamMap() {
        paramMap = null;
    }

    private Map<String, String> paramMap;

    /**
     * Shows the cached adapter for a tab if one exists, otherwise fetches it. A pending reLoad is
     * consumed once: it drops every cached adapter, row list and page counter and fetches this
     * tab again from its first page. paramMap is recreated here because clearParamMap leaves it
     * null.
     */
    private void loadDocument(int index) {
        if (paramMap == null) {
            paramMap = new HashMap<String, String>();
        }
        if (reLoad) {
            reLoad = false;
            documentMap.clear();
            mCarInfosMap.clear();
            Arrays.fill(currentPageIndex, 0);
            getCarInfo(fileTypeArray[index]);
        } else {
            if (!documentMap.containsKey(fileTypeArray[index])) {
                getCarInfo(fileTypeArray[index]);
            } else {
                mHomeListAdapter = documentMap.get(fileTypeArray[index]);
                if (mHomeListAdapter.getCount() > 0) {
                    mHandler.obtainMessage(SHOW_CAR_LIST).sendToTarget();
                } else {
                    mHandler.obtainMessage(SHOW_EMPTY).sendToTarget();
                }
            }
        }
    }

    /**
     * Maps each radio button to its tab index and loads that tab.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {

                case R.id.maintenance_btn:
                    currentFileType = 0;
                    loadDocument(currentFileType);
                    break;
                case R.id.diagram_btn:
                    currentFileType = 1;
                    loadDocument(currentFileType);
                    break;
                case R.id.process_btn:
                    currentFileType = 2;
                    loadDocument(currentFileType);
                    break;
                case R.id.case_btn:
                    currentFileType = 3;
                    loadDocument(currentFileType);
                    break;
            }
            // Runs before any SHOW_CAR_LIST posted by loadDocument is handled, so a newly shown
            // tab opens at its first row.
            positionId = 0;
        }
    };

    private void getCarInfo(String fileType) {
        // Each request fills its own list, so a response never adds rows to another request's list.
        final List<HomeListCarInfo> carInfos = new ArrayList<HomeListCarInfo>() {
        };
        // The dialog is created once and reused by every later page request.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setTitle("");
            mDialog.setMessage("资料加载中...");
            mDialog.setIndeterminate(false);
        }
        if (mDialog != null && !mDialog.isShowing() && mContext != null) {
            mDialog.show();
        }
        paramMap.put("method", "jsb.api.getNewFileList");
        if (Utils.getUserLogInStatus(mContext)) {
            paramMap.put("userId", UserInfo.getInstance(mContext).userId);
        }
        if (!TextUtils.isEmpty(fileType)) {
            paramMap.put("fileType", fileType);
        }
        // The offset is counted from the current tab's counter, not from fileType. For example, a
        // counter of 2 gives startRow "40".
        paramMap.put("startRow", currentPageIndex[currentFileType] * pageSize + "");
        paramMap.put("pageSize", "20");
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A body that HttpUtils.allowClient rejects counts as a failed load.
                if (HttpUtils.allowClient(responseBody)) {
                    String json = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray result = jsonObject.getJSONArray("fileList");
                        for (int i = 0; i < result.length(); i++) {
                            // Each array element is read as a string and parsed again. A missing
                            // key in any row throws JSONException, which drops the whole page. The
                            // trailing onFinish then still clears the loading state.
                            JSONObject obj = new JSONObject(result.getString(i));
                            String title;
                            // When the shared parameters contain keyWords, the response's
                            // highlightTitle is shown in place of title.
                            if (paramMap.containsKey("keyWords")) {
                                title = obj.getString("highlightTitle");
                            } else {
                                title = obj.getString("title");
                            }
                            String fileFormat = obj.getString("attachType");
                            String fileId = obj.getString("fileId");
                            String carBrand = obj.getString("carBrand");
                            String carFamily = obj.getString("carFamily");
                            String carType = obj.getString("carType");
                            String uploadUserName = obj.getString("userName");
                            String type = obj.getString("fileType");
                            HomeListCarInfo info = new HomeListCarInfo(title, fileFormat, fileId,
                                    carBrand, carFamily, carType, uploadUserName, type);
                            carInfos.add(info);
                        }
                        // The first page of a type becomes its list, and later pages are appended
                        // to that list. A reLoad empties the map, so the list starts again.
                        if (mCarInfosMap.get(fileType) == null) {
                            mCarInfosMap.put(fileType, carInfos);
                        } else {
                            mCarInfosMap.get(fileType).addAll(carInfos);
                        }
                        // A new adapter over the combined list is set and cached, so the tab shows
                        // every page loaded so far.
                        mHomeListAdapter = new HomeListAdapter(mContext, mCarInfosMap.get(fileType));
                        mListView.setAdapter(mHomeListAdapter);
                        documentMap.put(fileType, mHomeListAdapter);
                        // With rows present, the list is shown and the loading state is cleared at
                        // once. With none, the placeholder image is shown.
                        if (mHomeListAdapter.getCount() > 0) {
                            mHandler.obtainMessage(SHOW_CAR_LIST).sendToTarget();
                            mHandler.sendEmptyMessage(LIST_RESTART_MSG);
                        } else {
                            mHandler.obtainMessage(SHOW_EMPTY).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mHandler.obtainMessage(LOAD_CAR_FAIL).sendToTarget();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Logs the error, shows the failure state and ends any refresh animation.
                Log.e("test", "onFailure:" + error.toString());
                mHandler.obtainMessage(LOAD_CAR_FAIL).sendToTarget();
                mHandler.sendEmptyMessage(LIST_RESTART_MSG);
            }

            @Override
            public void onFinish() {
                // onFinish runs on the main thread, so the one-second pause is the message's delay
                // rather than a sleep that would block the screen.
                mHandler.sendEmptyMessageDelayed(LIST_RESTART_MSG, 1000);
                super.onFinish();
            }
        };
        HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
    }

    /**
     * Fetches the first page of one type for the pull-to-refresh gesture and replaces that type's
     * cached rows with it.
     */
    private void onRefreshData(String fileType) {
        // The refreshed list is shown from its top row.
        positionId = 0;
        final List<HomeListCarInfo> carInfos = new ArrayList<HomeListCarInfo>() {
        };
        // clearParamMap leaves paramMap null, as in loadDocument.
        if (paramMap == null) {
            paramMap = new HashMap<String, String>();
        }
        paramMap.put("method", "jsb.api.getNewFileList");
        if (Utils.getUserLogInStatus(mContext)) {
            paramMap.put("userId", UserInfo.getInstance(mContext).userId);
        }
        if (!TextUtils.isEmpty(fileType)) {
            paramMap.put("fileType", fileType);
        }

        // A refresh always asks for the first twenty rows, whatever the page counter is.
        paramMap.put("startRow", "0");
        paramMap.put("pageSize", "20");
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (HttpUtils.allowClient(responseBody)) {
                    String json = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray result = jsonObject.getJSONArray("fileList");
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject obj = new JSONObject(result.getString(i));
                            String title;
                            if (paramMap.containsKey("keyWords")) {
                                title = obj.getString("highlightTitle");
                            } else {
                                title = obj.getString("title");
                            }
                            String fileFormat = obj.getString("attachType");
                            String fileId = obj.getString("fileId");
                            String carBrand = obj.getString("carBrand");
                            String carFamily = obj.getString("carFamily");
                            String carType = obj.getString("carType");
                            String uploadUserName = obj.getString("userName");
                            String type = obj.getString("fileType");
                            HomeListCarInfo info = new HomeListCarInfo(title, fileFormat, fileId,
                                    carBrand, carFamily, carType, uploadUserName, type);
                            carInfos.add(info);
                        }
                        // Replaces rather than appends, so the pages loaded earlier for this type
                        // are dropped.
                        mCarInfosMap.remove(fileType);
                        mCarInfosMap.put(fileType, carInfos);
                        mHomeListAdapter = new HomeListAdapter(mContext, mCarInfosMap.get(fileType));
                        mListView.setAdapter(mHomeListAdapter);
                        documentMap.put(fileType, mHomeListAdapter);
                        // The refreshed type's page counter restarts (another tab may be shown by
                        // now), so its next scroll to the end asks for startRow 20.
                        currentPageIndex[Arrays.asList(fileTypeArray).indexOf(fileType)] = 0;
                        if (mHomeListAdapter.getCount() > 0) {
                            mHandler.obtainMessage(SHOW_CAR_LIST).sendToTarget();
                            mHandler.sendEmptyMessage(LIST_RESTART_MSG);
                        } else {
                            mHandler.obtainMessage(SHOW_EMPTY).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mHandler.obtainMessage(LOAD_CAR_FAIL).sendToTarget();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Same failure handling as in getCarInfo.
                Log.e("test", "onFailure:" + error.toString());
                mHandler.obtainMessage(LOAD_CAR_FAIL).sendToTarget();
                mHandler.sendEmptyMessage(LIST_RESTART_MSG);
            }

            @Override
            public void onFinish() {
                // onFinish runs on the main thread, so the one-second pause is the message's delay
                // rather than a sleep that would block the screen.
                mHandler.sendEmptyMessageDelayed(LIST_RESTART_MSG, 1000);
                super.onFinish();
            }
        };
        HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
    }

    /**
     * Lets the activity prepare its action bar, then shows only this fragment's custom view in it,
     * with no home button or title.
     */
    private void setupActionBar() {
        mContext.setupActionBar();
        mActionBar = getActivity().getActionBar();
        mActionBar.show();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);//使自定义的普通View能在title栏显示
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        addTitlebtninActionBar();
    }

    /**
     * Inflates the search bar layout. The throwaway RelativeLayout only supplies layout
     * parameters, since the view is not attached to it.
     */
    private void addTitlebtninActionBar() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTitleView = inflater
                .inflate(
                        R.layout.action_bar_new_search_view,
                        new RelativeLayout(mContext), false);
        EditText searchInput = (EditText) mTitleView.findViewById(R.id.action_bar_input);
        // Any touch on the input opens the search screen. Returning false leaves the touch to the
        // EditText as well.
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gotoSearch();
                return false;
            }
        });
        mCameraButton = (ImageButton) mTitleView.findViewById
                (R.id.actionbar_camera_ibtn);

        mActionBar.setCustomView(mTitleView);
        mCameraButton.setOnClickListener(this);
    }

    /**
     * Records this fragment as the one to return to, then switches to the shared home and document
     * search fragment.
     */
    private void gotoSearch() {
        mContext.mBackFragment = this;
        mContext.setTransactionFragment(HomeOrDocumentSearchFragment.class);
    }

    /**
     * Asks a camera app to write the photo to a file path from the activity. The activity is
     * started with request code 1020 so that the result goes to the activity. The activity then
     * records the upload fragment as current.
     */
    private void gotoCameraAcvitity() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(mContext.createPicturePath()));
        mContext.startActivityForResult(intent, 1020);
        mContext.setmCurrentFragment(UpLoadImageFragment.class.getName());
    }

    /**
     * The camera button opens the popup. paipai_btn closes that popup and starts the upload flow.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_camera_ibtn:// 上传资料
                showVerticalPopWindow();
                break;

            case R.id.paipai_btn:
                // mPopupWindow is assigned in showVerticalPopWindow, which also registers this
                // fragment as the popup's button listener.
                mPopupWindow.dismiss();
                gotoUpload();
                break;
            default:
                break;
        }
    }

    /**
     * Ignores positions outside mNameList. It opens the camera only when the chosen entry equals
     * the camera label string.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos >= 0 && pos < mNameList.size()) {
            String camera = getResources().getString(R.string.messagebox_camera_tx);
            CustemObject value = mNameList.get(pos);
            if (value.equals(camera)) {
                gotoCameraAcvitity();
            }
        }
    }

    /**
     * A new popup is built on every tap and dropped below the camera button.
     */
    private void showVerticalPopWindow() {
        mPopupWindow = new TitleVerticalPopWindow(mContext, 1, this);
        mPopupWindow.showAsDropDown(mCameraButton);
        mPopupWindow.setButtonClickListener(this);
    }

    /**
     * Opens the detail fragment for the tapped document only when HttpUtils.checkNetworkInfo
     * reports a non-zero state.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (HttpUtils.checkNetworkInfo(mContext) != 0) {
            mContext.mBackFragment = this;
            Bundle bundle = new Bundle();
            // The list wraps its adapter in a HeaderViewListAdapter, so position counts the header
            // row as well. One is subtracted to index the HomeListAdapter's own rows.
            HomeListAdapter adapter = (HomeListAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
            bundle.putString("fileId", adapter.getFileId(position - 1));
            mContext.setTransactionFragment(HomeListShowItemFragment.class, bundle);
        }
    }

    /**
     * Signed-in users go straight to the camera. Others get a dialog whose first button opens
     * RegisterOrLoginActivity and whose second just closes it.
     */
    private void gotoUpload() {
        if (Utils.getUserLogInStatus(mContext)) {
            gotoCameraAcvitity();
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle("")
                    .setMessage("需要登陆才能上传资料的哦,亲！")
                    .setNegativeButton("去登陆或注册",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, RegisterOrLoginActivity.class);
                                    startActivity(intent);
                                }
                            }).setPositiveButton("继续看看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
                    .show();
        }
    }

    /**
     * Shows the activity's bottom tab bar for this fragment.
     */
    private void initRadioGroup() {
        mContext.setBottomRadioGroupVisible(this, true);
    }

    /**
     * While visible, back returns to the home fragment and the event is consumed. Otherwise false
     * leaves the event to other handlers.
     */
    @Override
    public boolean onBackPressed() {
        if (isVisible()) {
            mContext.setHomeFragment();
            return true;
        }
        return false;
    }

    /**
     * A new page is requested only once scrolling stops with the last row visible.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                    // The counter is incremented only when a page is requested, so values 0 to 4
                    // pass. After a refresh that gives at most five more pages, at startRow 20, 40,
                    // 60, 80 and 100; after that the toast is shown.
                    if (currentPageIndex[currentFileType] < 5) {
                        // isLoadindMore keeps a second page request from starting while one is
                        // running. It is cleared in SHOW_CAR_LIST and LIST_RESTART_MSG.
                        if (!(isLoadindMore)) {
                            isLoadindMore = true;
                            currentPageIndex[currentFileType]++;
                            // Remembers the last row, so that when the next page arrives,
                            // SHOW_CAR_LIST selects it and the reader keeps their place. For
                            // example, 20 rows give positionId 19.
                            positionId = view.getCount() - 1;
                            getCarInfo(fileTypeArray[currentFileType]);
                        }
                    } else {
                        Utils.toast(mContext, "没有历史资料了");
                    }
                }
                break;
        }
    }

    /**
     * Required by AbsListView.OnScrollListener. Paging reacts only to scroll state changes.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Pages requested per tab, in the same order as fileTypeArray. A reLoad resets all of them,
     * and a refresh resets one.
     */
    int[] currentPageIndex = {0, 0, 0, 0};
    /**
     * Rows per page, multiplied by the page counter to get startRow.
     */
    int pageSize = 20;

    /**
     * Runs onRefreshData for the current tab, waits five seconds, then refreshes the adapter and
     * ends the pull-to-refresh animation in onPostExecute.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        private Context context;
        private int index;

        public GetDataTask(Context context, int index) {
            this.context = context;
            this.index = index;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                onRefreshData(fileTypeArray[currentFileType]);
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            mHomeListAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

    /**
     * Cancels any other pending post of itself, then loads the current tab.
     */
    Runnable rollRunnable = new Runnable() {

        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            loadDocument(currentFileType);
        }
    };

    /**
     * Created with no looper argument, so it runs messages on the looper of the thread that builds
     * the fragment. The HTTP callbacks send their results here, and the view changes are made in
     * this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the current adapter, selects positionId and hides the placeholder image.
                case SHOW_CAR_LIST:
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                        // The loading flag is cleared here when the dialog was still showing, and
                        // in LIST_RESTART_MSG, which every request's end sends.
                        isLoadindMore = false;
                    }
                    mListView.setAdapter(mHomeListAdapter);
                    mListView.setSelection(positionId);
                    mHomeListAdapter.notifyDataSetChanged();
                    mListView.setVisibility(View.VISIBLE);
                    defaultImage.setVisibility(View.INVISIBLE);
                    break;
                // An empty result hides the list and shows the placeholder image.
                case SHOW_EMPTY:
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    mListView.setVisibility(View.INVISIBLE);
                    defaultImage.setVisibility(View.VISIBLE);
                    break;
                // The same placeholder as an empty result, with a network error toast added.
                case LOAD_CAR_FAIL:
                    Utils.toast(mContext, "网络异常,请检查!");
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    mListView.setVisibility(View.INVISIBLE);
                    defaultImage.setVisibility(View.VISIBLE);
                    break;
                // Sent more than once per request (at once on success or failure, and again one
                // second after onFinish). It only dismisses, clears and ends the refresh
                // animation, so a repeat has no further effect.
                case LIST_RESTART_MSG:
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    isLoadindMore = false;
                    mPullRefreshListView.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Row to select the next time SHOW_CAR_LIST shows the list. 0 means the top.
     */
    int positionId = 0;
    boolean isLoadindMore = false;
}
