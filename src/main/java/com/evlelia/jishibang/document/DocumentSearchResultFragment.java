/*
 * Shows document search results in four tabs, one per file type, with per-tab caching, paging and
 * pull-to-refresh. A tab change or the delayed rollRunnable calls loadDocument, which either
 * reuses that type's cached adapter or calls getCarInfo. getCarInfo posts paramMap, parses the
 * JSON rows, adds them to mCarInfosMap and builds a new adapter. Results reach the views through
 * messages to mHandler, which switches between the list and the empty image, dismisses the dialog
 * and clears the loading flag. paramMap must be set through setParamMap before the view is
 * created, because onCreateView reads its keyWords entry.
 */
package com.evlelia.jishibang.document;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Button;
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
 * Acts as its own listener for button clicks, dropdown choices, list taps and list scrolling; the
 * back key is answered by onBackPressed.
 */
public class DocumentSearchResultFragment extends BackHandledFragment
		implements View.OnClickListener, AbstractSpinerAdapter.IOnItemSelectListener, CarSearchFragment,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Inflated once and kept across onCreateView calls, so tabs, caches and list state survive
	 * when the fragment is shown again.
	 */
	private View view;
	private ActionBar mActionBar;
	private MechanicalEngineerHelperActivity mContext;

	private ImageButton mCameraButton;

	private RadioGroup mRg;

	private List<CustemObject> mNameList = new ArrayList<CustemObject>();
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private TitleVerticalPopWindow mPopupWindow;

	/**
	 * Tab labels; the index matches currentFileType and currentPageIndex, and each label is sent
	 * as fileType and used as the key of both caches.
	 */
	private String[] fileTypeArray = { "维修手册", "电路图", "工艺", "案例" };
	/**
	 * One adapter per file type; a present key means that tab has been loaded, so loadDocument
	 * shows it without a request.
	 */
	private Map<String, HomeListAdapter> documentMap = new HashMap<String, HomeListAdapter>();
	/**
	 * All rows loaded so far per file type; each further page is appended to the same list.
	 */
	private Map<String, List<HomeListCarInfo>> mCarInfosMap = new HashMap<String, List<HomeListCarInfo>>();

	/**
	 * Message codes handled by mHandler.
	 */
	private static final int SHOW_CAR_LIST = 0;
	private static final int LOAD_CAR_FAIL = 1;
	private static final int LIST_RESTART_MSG = 2;
	private static final int SHOW_EMPTY = 3;

	private HomeListAdapter mHomeListAdapter;
	private ImageView defaultImage;
	private ProgressDialog mDialog;

	/**
	 * Selected tab, 0 to 3, set by the radio group listener.
	 */
	private int currentFileType = 0;
	/**
	 * Request parameters shared by every request; method, fileType, startRow and pageSize are
	 * overwritten each time, and a keyWords entry switches the response field names.
	 */
	private Map<String, String> paramMap;
	/**
	 * Keyword of the last search shown, compared in onCreateView to decide whether to load again.
	 */
	private String keyWords = "";
	/**
	 * Consumed by the next loadDocument, which clears it after dropping the caches.
	 */
	private boolean reLoad = false;

	/**
	 * pageIndex 当前的页数
	 **/
	int[] currentPageIndex = { 0, 0, 0, 0 };
	/**
	 * 每页条数
	 **/
	int pageSize = 20;
	/** 是否正在加载更多 **/
	boolean isLoadindMore = false;
	/** 加载更多完毕，设置ListView的位置 **/
	int positionId = 0;

	/**
	 * Makes the next loadDocument discard every tab's cached rows, adapters and page counts.
	 */
	public void setReLoad(boolean reLoad) {
		this.reLoad = reLoad;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Only the first call builds the layout and listeners; later calls reuse view.
		if (view == null) {
			mContext = (MechanicalEngineerHelperActivity) getActivity();
			view = inflater.inflate(R.layout.document_fragment, container,
					false);

			mContext = (MechanicalEngineerHelperActivity) getActivity();

			mPullRefreshListView = (PullToRefreshListView) view
					.findViewById(R.id.home_list_view);

			// The inner ListView gets a header from the pull-to-refresh view, which is why item
			// taps subtract one from the position.
			mListView = mPullRefreshListView.getRefreshableView();

			mListView.setOnItemClickListener(this);

			mListView.setOnScrollListener(this);

			// Pulling down reloads the first page of the tab that is shown when the pull happens.
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
						@Override
						public void onRefresh() {

							onRefreshData(fileTypeArray[currentFileType]);

						}
					});

			mRg = (RadioGroup) view.findViewById(R.id.document_topRg);

			defaultImage = (ImageView) view.findViewById(R.id.default_iv);

			// The first button is checked before the listener is set, so only initList's delayed
			// load fetches tab 0, not a second request before the first has filled the cache.
			((RadioButton) mRg.findViewById(R.id.maintenance_btn))
					.setChecked(true);

			mRg.setOnCheckedChangeListener(occl);

			// Schedules the first load of tab 0.
			initList();

		}

		// A changed keyword, for example "" before and "brake" now, schedules another load;
		// whether it fetches depends on reLoad and the cache in loadDocument.
		if (!TextUtils.equals(keyWords, paramMap.get("keyWords"))) {
			keyWords = paramMap.get("keyWords");
			initList();

		}

		// The reused view may still be attached to its old container, and Android will not add a
		// view that already has a parent.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}

		// The action bar and bottom bar are set up on every call, since other screens change them.
		setupActionBar();

		initRadioGroup();

		return view;
	}

	/**
	 * The 400 ms delay lets the view be attached before the dialog and request start.
	 */
	private void initList() {

		// rollRunnable removes its own pending posts when it runs, so two initList calls within
		// 400 ms give only one load.
		mHandler.postDelayed(rollRunnable, 400);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public Map<String, String> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

	public void clearParamMap() {
		this.paramMap = null;
	}

	/**
	 * Maps each button to its tab index and loads it; positionId is reset so a scroll position
	 * saved on another tab is not applied to this one.
	 */
	private RadioGroup.OnCheckedChangeListener occl = new RadioGroup.OnCheckedChangeListener() {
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

			positionId = 0;

		}
	};

	Runnable rollRunnable = new Runnable() {
		@Override
		public void run() {
			// 一定得停掉它
			mHandler.removeCallbacks(this);

			loadDocument(currentFileType);
		}
	};

	// 加载资料
	private void loadDocument(int index) {
		// Makes sure the parameters exist before getCarInfo writes to them.
		if (paramMap == null) {
			paramMap = new HashMap<String, String>();
		}
		// reLoad drops the cached rows, adapters and pages of all tabs once, then fetches only the
		// current tab. Other tabs refetch when next selected.
		if (reLoad) {
			reLoad = false;
			documentMap.clear();
			mCarInfosMap.clear();
			Arrays.fill(currentPageIndex, 0);
			getCarInfo(fileTypeArray[index]);
		} else if (!documentMap.containsKey(fileTypeArray[index])) {

			getCarInfo(fileTypeArray[index]);
		} else {
			// A cached tab is shown through the same messages as a fresh response, so the list and
			// empty image switch the same way.
			mHomeListAdapter = documentMap.get(fileTypeArray[index]);
			if (mHomeListAdapter.getCount() > 0) {
				mHandler.obtainMessage(SHOW_CAR_LIST).sendToTarget();
			} else {
				mHandler.obtainMessage(SHOW_EMPTY).sendToTarget();
			}
		}
	}

	/**
	 * Requests one page of the given type and merges it into that type's cache; the progress
	 * dialog is created on first use and reused.
	 */
	private void getCarInfo(final String fileType) {
		// Each request fills its own list, so a response never adds rows to another request's list.
		final List<HomeListCarInfo> carInfos = new ArrayList<HomeListCarInfo>();

		if (mDialog == null) {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle("");
			mDialog.setMessage("资料加载中...");
			mDialog.setIndeterminate(false);
		}

		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}

		// The same method name serves both keyword searches and plain listings.
		paramMap.put("method", "jsb.api.searchFileList");

		if (!TextUtils.isEmpty(fileType)) {
			paramMap.put("fileType", fileType);
		}

		// Row offset is page times page size: page 2 gives startRow "40".
		paramMap.put("startRow", currentPageIndex[currentFileType] * pageSize
				+ "");
		// Sent as a literal that matches pageSize.
		paramMap.put("pageSize", "20");

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A response that allowClient rejects is treated like a network failure.
				if (HttpUtils.allowClient(responseBody)) {
					String json = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(json);

						JSONArray result;
						// A keyword search answers with fileDataList and highlightTitle, a plain
						// listing with fileList and title.
						if (paramMap.containsKey("keyWords")) {
							result = jsonObject.getJSONArray("fileDataList");
						} else {
							result = jsonObject.getJSONArray("fileList");
						}
						for (int i = 0; i < result.length(); i++) {
							// Each element is read as text and parsed again; a missing key throws
							// JSONException, which drops the whole page, and rows parsed before it
							// are not cached.
							JSONObject obj = new JSONObject(
									result.getString(i));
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

							HomeListCarInfo info = new HomeListCarInfo(title,
									fileFormat, fileId, carBrand, carFamily,
									carType, uploadUserName, type);

							carInfos.add(info);
						}

						// The cache is keyed by tab. Later pages are appended to that tab's first
						// list, so the new adapter covers every page loaded so far.
						if (mCarInfosMap.get(fileType) == null) {
							mCarInfosMap.put(fileType, carInfos);
						} else {
							mCarInfosMap.get(fileType).addAll(carInfos);
						}

						// A fresh adapter over the whole cached list replaces the old one, both on
						// the list and in documentMap.
						mHomeListAdapter = new HomeListAdapter(mContext,
								mCarInfosMap.get(fileType));
						mListView.setAdapter(mHomeListAdapter);
						documentMap.put(fileType, mHomeListAdapter);

						// The count covers all pages cached for the type, so an empty later page
						// still leaves the list shown.
						if (mHomeListAdapter.getCount() > 0) {
							mHandler.obtainMessage(SHOW_CAR_LIST)
									.sendToTarget();
							// Also ends the pull indicator and the loading flag at once, before
							// the delayed one from onFinish.
							mHandler.sendEmptyMessage(LIST_RESTART_MSG);
						} else {
							mHandler.obtainMessage(SHOW_EMPTY).sendToTarget();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Shows the failure toast and hides the list.
					mHandler.obtainMessage(LOAD_CAR_FAIL).sendToTarget();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// Logs the error and shows the failure state; the pull indicator is stopped at
				// once.
				Log.e("test", "onFailure:" + error.toString());
				mHandler.obtainMessage(LOAD_CAR_FAIL).sendToTarget();
				mHandler.sendEmptyMessage(LIST_RESTART_MSG);

			}

			// This runs even when onSuccess hit a JSONException and posted nothing. It still
			// dismisses the dialog, clears isLoadindMore and ends the pull indicator, one second
			// later.
			@Override
			public void onFinish() {

				// onFinish runs on the main thread, so the one-second pause is the message's delay
				// rather than a sleep that would block the screen.
				mHandler.sendEmptyMessageDelayed(LIST_RESTART_MSG, 1000);
				super.onFinish();
			}

		};

		// Sends the request asynchronously; the handler callbacks run later and only the messages
		// change views.
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);

	}

	/**
	 * All view updates after a request go through these four messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_CAR_LIST:
				if (mDialog.isShowing()) {
					mDialog.dismiss();
					// isLoadindMore is cleared here, when the dialog was still showing, and in
					// LIST_RESTART_MSG, which every request's end sends; either allows the next
					// bottom-of-list load.
					isLoadindMore = false;
				}
				// Reattaches mHomeListAdapter, which on a tab switch is the cached adapter chosen
				// in loadDocument.
				mListView.setAdapter(mHomeListAdapter);
				mHomeListAdapter.notifyDataSetChanged();
				// 设置ListView的位置
				if (positionId > 0) {
					mListView.setSelection(positionId);
				}
				mListView.setVisibility(View.VISIBLE);
				defaultImage.setVisibility(View.INVISIBLE);
				break;
			// A failure hides the list and shows the default image, even if cached rows exist for
			// the tab.
			case LOAD_CAR_FAIL:
				Utils.toast(mContext, "网络异常,请检查!");

				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}

				mListView.setVisibility(View.INVISIBLE);
				defaultImage.setVisibility(View.VISIBLE);
				break;
			// Sent right after each response and again one second after onFinish; repeating it
			// only dismisses and resets again.
			case LIST_RESTART_MSG:
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				isLoadindMore = false;
				mPullRefreshListView.onRefreshComplete();
				break;

			case SHOW_EMPTY:
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}

				mListView.setVisibility(View.INVISIBLE);
				defaultImage.setVisibility(View.VISIBLE);
				break;
			}

		}
	};

	/**
	 * Replaces the standard action bar content with a custom search bar only.
	 */
	private void setupActionBar() {
		mContext.setupActionBar();
		mActionBar = getActivity().getActionBar();
		mActionBar.show();

		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayHomeAsUpEnabled(false);

		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		addTitlebtninActionBar();
	}

	/** add some button in action bar **/
	private void addTitlebtninActionBar() {

		// The throwaway RelativeLayout only lends layout parameters; the view is not attached to
		// it.
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = inflater.inflate(R.layout.action_bar_search_view,
				new RelativeLayout(mContext), false);

		ImageButton back = (ImageButton) titleView
				.findViewById(R.id.action_bar_back);
		Button searchButton = (Button) titleView
				.findViewById(R.id.action_bar_search);
		ImageView deleteImageView = (ImageView) titleView
				.findViewById(R.id.action_bar_delete_iv);
		final EditText searchInput = (EditText) titleView
				.findViewById(R.id.action_bar_input);

		// The input shows the keyword that produced these results.
		searchInput.setText(paramMap.get("keyWords"));

		// Touching the input goes back to the search screen, with this fragment recorded as the
		// back target; returning false lets the touch continue normally.
		searchInput.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mContext.mBackFragment = DocumentSearchResultFragment.this;
				mContext.setTransactionFragment(HomeOrDocumentSearchFragment.class);
				return false;
			}
		});

		mActionBar.setCustomView(titleView);

		back.setOnClickListener(this);
		// This screen's bar shows only the back button and the input.
		searchButton.setVisibility(View.INVISIBLE);
		deleteImageView.setVisibility(View.INVISIBLE);

		mActionBar.setCustomView(titleView);
	}

	/**
	 * Starts the camera with a file from createPicturePath as output, under request code 1020, and
	 * records UpLoadImageFragment as the activity's current fragment.
	 */
	private void gotoCameraAcvitity() {
		// create Intent to take a picture and return control to the calling
		// application
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mContext.createPicturePath()));
		mContext.startActivityForResult(intent, 1020);
		mContext.setmCurrentFragment(UpLoadImageFragment.class.getName());

	}

	@Override
	public void onClick(View v) {
		// Back returns to the document screen; the camera button opens the popup; its paipai
		// button closes it and starts the upload check.
		switch (v.getId()) {
		case R.id.action_bar_back:
			onBackPressed();
			break;
		case R.id.actionbar_camera_ibtn:
			showVerticalPopWindow();
			break;

		case R.id.paipai_btn:
			mPopupWindow.dismiss();

			gotoUpload();

			break;
		}
	}

	/**
	 * Handles a choice from the dropdown list; the camera entry opens the camera.
	 */
	@Override
	public void onItemClick(int pos) {
		// Out-of-range positions are ignored.
		if (pos < 0 || pos >= mNameList.size()) {
			return;
		}

		String camera = getResources()
				.getString(R.string.messagebox_camera_tx);
		CustemObject value = mNameList.get(pos);
		if (value.equals(camera)) {
			gotoCameraAcvitity();
		}
	}

	/**
	 * A new popup is built on each click, anchored to the camera button, with its button clicks
	 * routed to onClick.
	 */
	private void showVerticalPopWindow() {
		mPopupWindow = new TitleVerticalPopWindow(mContext, 1, this);
		mPopupWindow.showAsDropDown(mCameraButton);
		mPopupWindow.setButtonClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View viewitem, int position,
			long id) {

		// With no network, type 0, the tap is ignored with no message.
		int networkType = HttpUtils.checkNetworkInfo(mContext);

		// 0 表示无网络
		if (networkType != 0) {
			mContext.mBackFragment = this;

			Bundle bundle = new Bundle();
			// The list's adapter is wrapped with the header row, and the position counts that row,
			// so the first data row, position 1, maps to index 0.
			HomeListAdapter adapter = (HomeListAdapter) ((HeaderViewListAdapter) parent
					.getAdapter()).getWrappedAdapter();
			bundle.putString("fileId", adapter.getFileId(position - 1));

			mContext.setTransactionFragment(HomeListShowItemFragment.class,
					bundle);
		}
	}

	/**
	 * Only a logged-in user reaches the camera; others get a dialog offering login or
	 * registration.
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
									intent.setClass(mContext,
											RegisterOrLoginActivity.class);
									startActivity(intent);
								}
							})
					.setPositiveButton("继续看看",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * Hides the activity's bottom radio group while this screen is shown.
	 */
	private void initRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false);
	}

	@Override
	public boolean onBackPressed() {
		boolean backHandled = false;

		// Back is handled only while this fragment is visible, and then returns to
		// DocumentFragment.
		if (isVisible()) {
			mContext.setTransactionFragment(DocumentFragment.class);
			backHandled = true;
		}

		return backHandled;
	}

	/** 下拉刷新加载资料 **/
	private void onRefreshData(final String fileType) {

		// Reloads only the first page of a type and replaces its cache, so pages loaded earlier
		// are dropped; no progress dialog is shown.
		positionId = 0;
		final List<HomeListCarInfo> carInfos = new ArrayList<HomeListCarInfo>();

		paramMap.put("method", "jsb.api.searchFileList");

		if (!TextUtils.isEmpty(fileType)) {
			paramMap.put("fileType", fileType);
		}

		// Always the first page, whatever page the tab had reached.
		paramMap.put("startRow", "0");
		paramMap.put("pageSize", "20");

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (HttpUtils.allowClient(responseBody)) {
					String json = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(json);

						// As in getCarInfo: a plain listing answers with "fileList".
						JSONArray result = jsonObject.getJSONArray(paramMap.containsKey("keyWords")
								? "fileDataList" : "fileList");
						for (int i = 0; i < result.length(); i++) {
							JSONObject obj = new JSONObject(
									result.getString(i));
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

							HomeListCarInfo info = new HomeListCarInfo(title,
									fileFormat, fileId, carBrand, carFamily,
									carType, uploadUserName, type);

							carInfos.add(info);
						}

						// The new rows replace the cached list rather than being appended.
						mCarInfosMap.remove(fileType);
						mCarInfosMap.put(fileType, carInfos);

						mHomeListAdapter = new HomeListAdapter(mContext,
								mCarInfosMap.get(fileType));
						mListView.setAdapter(mHomeListAdapter);
						documentMap.put(fileType, mHomeListAdapter);
						// The refreshed type's pages restart, even if another tab is shown by now.
						currentPageIndex[Arrays.asList(fileTypeArray).indexOf(fileType)] = 0;

						if (mHomeListAdapter.getCount() > 0) {
							mHandler.obtainMessage(SHOW_CAR_LIST)
									.sendToTarget();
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
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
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

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Loading more starts only when scrolling stops with the last row visible.
		switch (scrollState) {
		// 当不滚动时
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// 判断滚动到底部
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				// The page index goes up only when a page is requested, not on a stop while one is
				// loading. From 0, five loads ask for startRow 20, 40, 60, 80 and 100; after that
				// only the toast shows.
				if (currentPageIndex[currentFileType] < 5) {
					if (!isLoadindMore) {
						isLoadindMore = true;
						currentPageIndex[currentFileType]++;
						// Remembers the last row so SHOW_CAR_LIST can scroll back to it after the
						// page arrives.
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
	 * Not used; only the stop of scrolling matters.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

}
