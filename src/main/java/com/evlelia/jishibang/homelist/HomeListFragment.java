/*
 * Runs the home screen: a rolling banner, a search button, a popup menu for uploading or asking,
 * and a paged list of the newest files from the server. initDocumentData posts a request through
 * HttpUtils and parses the JSON "fileList" into mCarInfos. It then posts to mHandler, which
 * rebinds the list on the main thread. Reaching the bottom of the list while idle requests the
 * next page. Tapping a row opens HomeListShowItemFragment with that row's fileId.
 */
package com.evlelia.jishibang.homelist;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.AbstractSpinerAdapter;
import com.evlelia.jishibang.CustemObject;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.QuestionAndAnswer.QuestionFragment;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.RegisterOrLoginActivity;
import com.evlelia.jishibang.bean.HomeListCarInfo;
import com.evlelia.jishibang.search.HomeOrDocumentSearchFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeListFragment extends BackHandledFragment implements View.OnClickListener, AbstractSpinerAdapter.IOnItemSelectListener,
		AdapterView.OnItemClickListener,AbsListView.OnScrollListener {
	private List<CustemObject> mNameList = new ArrayList<CustemObject>();
	/**
	 * Collects the rows of every loaded page; each new adapter wraps this same list.
	 */
	private List<HomeListCarInfo> mCarInfos = new ArrayList<HomeListCarInfo>();
	private HorizontalPopWindowListener mHorizontalPopWindowListener;
	private MechanicalEngineerHelperActivity mContext;
	private ImageButton mCameraButton;
	private PullToRefreshListView mPullRefreshListView;
	private ProgressDialog mDialog;
	private HomeListAdapter mHomeListAdapter;
	private ImageButton mImageButton;
	private TitleVerticalPopWindow mPopupWindow;
	private TitleHorizontalPopWindow mHorizontalPopWindow;
	private ActionBar mActionBar;
	private Button mTitleButton;
	private ListView mListView;
	/**
	 * currentPage selects the next request's startRow, and positionId is the row to scroll to
	 * after rebinding. isLoadindMore marks a request for a further page, so initDocumentData does
	 * not just reuse the current adapter.
	 */
	int currentPage = 0;
	int pageSize = 20;
	int positionId = 0;
	boolean isLoadindMore = false;
	private static final int SHOW_CAR_LIST = 0;
	private static final int LOAD_CAR_FAIL = 1;
	private static final int LIST_RESTART_MSG = 2;
    @Override
    public boolean onBackPressed() {
        // Back is never consumed here, so the activity handles it.
        return false;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_list_fragment, container,false);
		mListView = (ListView) view.findViewById(R.id.home_list_view);
		// The activity must be known before the steps below, which all call into it. initList runs
		// last because initDocumentData shows the dialog that initView creates.
		mContext = (MechanicalEngineerHelperActivity) getActivity();
		mHorizontalPopWindowListener = new HorizontalPopWindowListener();
		setupActionBar();
		initRadioGroup();
		initView(view);
		initList();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page analytics run only when Utils.DEBUG is false, paired as onPageStart in onResume and
		// onPageEnd in onPause.
		if (!Utils.DEBUG) {
			MobclickAgent.onPageStart(getClass().getName()); // 统计页面
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!Utils.DEBUG) {
			MobclickAgent.onPageEnd(getClass().getName());
		}
	}

	private void initView(View view) {
		AutoRollLayout arl = (AutoRollLayout) view.findViewById(R.id.arl);
		int[] resIds = { R.drawable.banner_1, R.drawable.banner_2 };
		arl.setDrawRes(resIds);
		arl.setAllowAutoRoll(true);
		mImageButton = (ImageButton) view.findViewById(R.id.actionbar_camera_ibtn);
		Button searchButton = (Button) view.findViewById(R.id.action_bar_input);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recording this fragment as mBackFragment gives the search screen a fragment to
				// return to.
				mContext.mBackFragment = HomeListFragment.this;
				mContext.setTransactionFragment(HomeOrDocumentSearchFragment.class);

			}
		});
		mImageButton.setOnClickListener(this);
		// The dialog is built once per fragment instance and reused for every page load.
		if (mDialog == null) {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle("");
			mDialog.setMessage("资料加载中...");
			mDialog.setIndeterminate(false);
		}

	}

	private void initRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, true);
        // This mode value is the same one EntrepreneurshipFragment sets before returning home.
        mContext.setTopRadioGroupModen(1014);
	}

	private void initList() {

		initDocumentData();
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
	}

	private void initDocumentData() {
		// When the adapter already holds rows and no further page is wanted, the existing rows are
		// rebound to the new list view without any request.
		if (mHomeListAdapter != null && mHomeListAdapter.getCount() != 0 && !isLoadindMore) {
			mListView.setAdapter(mHomeListAdapter);
			mHomeListAdapter.notifyDataSetChanged();
			return;
		}
		if (mDialog != null && !mDialog.isShowing() && mContext != null)
			mDialog.show();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.getNewFileList");
		// Example: with currentPage 2 and pageSize 20, startRow is 40, so the server returns rows
		// 40 to 59.
		paramMap.put("startRow", "" + currentPage * pageSize);
		// The count sent is the literal 20, so startRow only lines up with the pages while
		// pageSize stays 20.
		paramMap.put("pageSize", "20");

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A body that HttpUtils.allowClient rejects is handled like a network failure.
				if (HttpUtils.allowClient(responseBody)) {
					String json = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(json);
						JSONArray result = jsonObject.getJSONArray("fileList");
						JSONObject obj;
						for (int i = 0; i < result.length(); i++) {
							// getString throws when a key is missing. The catch then shows the
							// rows parsed before the error, as a whole page would be shown.
							obj = new JSONObject(result.getString(i));
							String title = obj.getString("title");
							String fileFormat = obj.getString("attachType");
							String fileId = obj.getString("fileId");
							String carBrand = obj.getString("carBrand");
							String carFamily = obj.getString("carFamily");
							String carType = obj.getString("carType");
							String uploadUserName = obj.getString("userName");
							String fileType = obj.getString("fileType");
							HomeListCarInfo info = new HomeListCarInfo(title, fileFormat, fileId, carBrand,
									carFamily, carType, uploadUserName, fileType);
							mCarInfos.add(info);
						}
						// SHOW_CAR_LIST rebinds the list, and LIST_RESTART_MSG falls into an empty
						// case in mHandler.
						mHandler.obtainMessage(SHOW_CAR_LIST).sendToTarget();
						mHandler.sendEmptyMessage(LIST_RESTART_MSG);
					} catch (JSONException e) {
						e.printStackTrace();
						// SHOW_CAR_LIST dismisses the dialog, rebinds the list and clears
						// isLoadindMore.
						mHandler.obtainMessage(SHOW_CAR_LIST).sendToTarget();
					}
				} else {
					mHandler.obtainMessage(LOAD_CAR_FAIL).sendToTarget();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("test", "onFailure:" + error.toString());
				// The failure message only shows a toast and dismisses the dialog. The rows
				// already in mCarInfos stay as they are.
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
	 * Created with the fragment on the main thread, so every view change in handleMessage happens
	 * on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LIST_RESTART_MSG:
				break;
			case SHOW_CAR_LIST:
				if (mDialog.isShowing())
					mDialog.dismiss();
				// Each load builds a new adapter over the shared mCarInfos. setSelection then puts
				// the row that was last before the load back in view; on the first load positionId
				// is 0.
				mHomeListAdapter = new HomeListAdapter(mContext, mCarInfos);
				mListView.setAdapter(mHomeListAdapter);
				mListView.setSelection(positionId);
				// Clearing the flag lets a later initDocumentData reuse this adapter instead of
				// requesting again.
				isLoadindMore = false;
				break;
			case LOAD_CAR_FAIL:
				Utils.toast(mContext, "网络异常,请检查!");
				if (mDialog.isShowing())
					mDialog.dismiss();
				break;
			default:
				break;
			}

		}
	};

	private void setupActionBar() {
		mContext.setActionBarStyle(1007);
	}

	private void gotoSearch() {

		mContext.mBackFragment = this;
		mContext.setTransactionFragment(HomeOrDocumentSearchFragment.class);
	}

	private void gotoCameraAcvitity() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the photo to the file from createPicturePath. The result goes to
		// the activity under request code 1020.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mContext.createPicturePath()));
		mContext.startActivityForResult(intent, 1020);
		// Tells the activity that an upload screen is now current, as it handles the camera
		// result.
		mContext.setmCurrentFragment(UpLoadImageFragment.class.getName());
	}

	@Override
	public void onClick(View v) {
		// The popup buttons send their clicks here through setButtonClickListener(this). The
		// paipai and ask cases use mPopupWindow, which only showVerticalPopWindow assigns.
		switch (v.getId()) {
		case R.id.actionbar_camera_ibtn:
			showVerticalPopWindow();
			break;
		case R.id.actionbar_title_btn:
			showHorizontalPopWindow();
			break;
		case R.id.paipai_btn:
			mPopupWindow.dismiss();
			gotoUpload();
			break;
		case R.id.ask_btn:// 点击提问,进入提问列表
			mPopupWindow.dismiss();
			mContext.setTransactionFragment(QuestionFragment.class);
			break;
		}

	}

	private void gotoUpload() {
		// Uploading needs a logged-in user; otherwise a dialog offers the login and register
		// screen or a way to stay on this screen.
		if (Utils.getUserLogInStatus(mContext))
			gotoCameraAcvitity();
		else
			new AlertDialog.Builder(mContext).setTitle("").setMessage("需要登陆才能上传资料的哦,亲！")
					.setNegativeButton("去登陆或注册", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(mContext, RegisterOrLoginActivity.class);
							startActivity(intent);

						}
					}).setPositiveButton("继续看看", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					}).show();
	}

	private void showVerticalPopWindow() {
		// A new popup is built on every press, anchored below the camera button.
		mPopupWindow = new TitleVerticalPopWindow(mContext, 0, HomeListFragment.this);
		mPopupWindow.showAsDropDown(mImageButton);
		mPopupWindow.setButtonClickListener(this);
	}

	private void showHorizontalPopWindow() {
		mHorizontalPopWindow = new TitleHorizontalPopWindow(mContext);
		mHorizontalPopWindow.setWidth(mActionBar.getCustomView().getWidth());
		mHorizontalPopWindow.setControllButton(mTitleButton);
		mHorizontalPopWindow.showAsDropDown(mTitleButton);
		mHorizontalPopWindow.setButtonClickListener(mHorizontalPopWindowListener);
	}

	class HorizontalPopWindowListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The popup closes first, even when the network check below stops the change.
			mHorizontalPopWindow.dismiss();
			switch (v.getId()) {
			case R.id.horizonta_popwindow_maintenance:
				// When HttpUtils.checkNetworkInfo returns 0 the choice is ignored. Otherwise each
				// case sets item mode 0 to 3 on the adapter and redraws the rows.
				if (HttpUtils.checkNetworkInfo(mContext) == 0) {
					break;
				}
				mHomeListAdapter.setItemModen(0);
				mHomeListAdapter.notifyDataSetChanged();
				break;
			case R.id.horizonta_popwindow_diagram:
				if (HttpUtils.checkNetworkInfo(mContext) == 0) {
					break;
				}
				mHomeListAdapter.setItemModen(1);
				mHomeListAdapter.notifyDataSetChanged();
				break;
			case R.id.horizonta_popwindow_process:
				if (HttpUtils.checkNetworkInfo(mContext) == 0) {
					break;
				}
				mHomeListAdapter.setItemModen(2);
				mHomeListAdapter.notifyDataSetChanged();
				break;
			case R.id.horizonta_popwindow_case:
				if (HttpUtils.checkNetworkInfo(mContext) == 0) {
					break;
				}
				mHomeListAdapter.setItemModen(3);
				mHomeListAdapter.notifyDataSetChanged();
				break;
			}

		}

	}

	@Override
	public void onItemClick(int pos) {
		// Positions outside mNameList are ignored, so an empty list makes every call return here.
		if (pos < 0 || pos >= mNameList.size()) {
			return;
		}
		String camera = getResources().getString(R.string.messagebox_camera_tx);
		CustemObject value = mNameList.get(pos);
		if (value.equals(camera)) {
			gotoCameraAcvitity();
		}
	}

	// 列表 单项点击事件,进入消息详情
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The same network check as the popup menu: a result of 0 leaves the tap unanswered.
		if (HttpUtils.checkNetworkInfo(mContext) == 0)
			return;
		Bundle bundle = new Bundle();
		// The list position indexes the adapter's rows directly, so the fileId is that of the
		// tapped record.
		bundle.putString("fileId", mHomeListAdapter.getFileId(position));
		mContext.mBackFragment = this;
		mContext.setTransactionFragment(HomeListShowItemFragment.class, bundle);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// 当滚动静止时
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// 判断是否已滚动到最后一个元素
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// The post-increment compares the old value. Pages 0 to 4 each trigger the next
				// load, so startRow reaches 100 and at most six pages (120 rows) are fetched.
				// After that the comparison fails and currentPage still grows, so each later try
				// only shows the toast.
				if (currentPage++ < 5) {
					// Remembers the current last row so the rebind after the load keeps it in
					// view.
					positionId = view.getCount() - 1;
					isLoadindMore = true;
					initDocumentData();
				} else {
					Utils.toast(mContext, "没有历史资料了");
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}
}
