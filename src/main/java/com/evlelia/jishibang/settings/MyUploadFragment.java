/*
 * Lists the documents the user has uploaded, and lets the user narrow them to one of four types
 * through a popup under the action bar. onCreateView styles the action bar according to the
 * activity's mBackFragment, wires the list, and starts one asynchronous POST. The success callback
 * parses the uploadFiles array into mInfos and posts a message so the handler builds the adapter.
 * Filtering scans mInfos at tap time, comparing each item's fileType with the chosen key. Back
 * navigation returns to whatever fragment the activity holds in mBackFragment.
 */
package com.evlelia.jishibang.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.bean.HomeListCarInfo;
import com.evlelia.jishibang.homelist.HomeListAdapter;
import com.evlelia.jishibang.homelist.HomeListShowItemFragment;
import com.evlelia.jishibang.homelist.TitleHorizontalPopWindow;
import com.evlelia.jishibang.search.CarSearchFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUploadFragment extends BackHandledFragment implements
		View.OnClickListener {

	/**
	 * The hosting activity, cast in onCreateView; setupActionBar reads its mBackFragment, so it
	 * must be set before that call.
	 */
	private MechanicalEngineerHelperActivity mContext;
	// popup with the category buttons, shown below the action bar
	private TitleHorizontalPopWindow mHorizontalPopWindow;
	private HorizontalPopWindowListener mHorizontalPopWindowListener;
	private HomeListAdapter mHomeListAdapter;
	private ListView mListView;
	/**
	 * Message codes for the handler; both cases rebuild the adapter from mInfos in the same way.
	 */
	private static final int SHOW_MYCOLLECITON_MAIN = 0;
	private static final int SHOW_SEARCHBRAND_MAIN = 1;
	/**
	 * Every parsed upload; it is null until a response arrives, and showFenleiFromMap filters it
	 * on each category pick.
	 */
	private List<HomeListCarInfo> mInfos = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so the adapter is built and
	 * set there. Each message replaces mHomeListAdapter with a new one over the current mInfos.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_MYCOLLECITON_MAIN:
				mHomeListAdapter = new HomeListAdapter(mContext,
						mInfos);
				mListView.setAdapter(mHomeListAdapter);
				break;
			case SHOW_SEARCHBRAND_MAIN:
				mHomeListAdapter = new HomeListAdapter(mContext,
						mInfos);
				mListView.setAdapter(mHomeListAdapter);
				break;
			}
		}
	};
	/**
	 * Opens the document only when checkNetworkInfo returns nonzero. This listener leaves
	 * mBackFragment unchanged before switching, so the activity keeps the target it held before
	 * this screen opened.
	 */
	private AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {
				mContext.setTopRadioGroupModen(1014);
				Bundle bundle = new Bundle();
				bundle.putString("fileId",
						mHomeListAdapter.getFileId(position));
				mContext.setTransactionFragment(
						HomeListShowItemFragment.class, bundle);
			}
		}
	};
	private Map<String, List<HomeListCarInfo>> map = new HashMap<String, List<HomeListCarInfo>>();
	/**
	 * Reached only through the getter and setter; getCollectionMap builds its own local map for
	 * the request.
	 */
	private Map<String, String> paramMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mContext must be set first because setupActionBar and initRadioGroup use it; the list
		// view must exist before initData starts the request whose result is set on it.
		mContext = (MechanicalEngineerHelperActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_my_collection,
				container, false);
		setupActionBar();
		initRadioGroup();
		mHorizontalPopWindowListener = new HorizontalPopWindowListener();
		mListView = (ListView) view.findViewById(R.id.setting_mycollection_listView);
		mListView.setOnItemClickListener(oicl);
		initData();
		return view;
	}

	private void initData() {
		getCollectionMap();
	}
	
	public Map<String, String> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

	/**
	 * Same request shape as the collection screen, but with a different API method, paired with
	 * the session token from UserInfo.
	 */
	private void getCollectionMap(){
		UserInfo mInfo = UserInfo.getInstance(mContext);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.myFileData");
		paramMap.put("sessionKey", mInfo.token);
		loadCollectionData(paramMap);
	}
	
	private void loadCollectionData(Map<String, String> paramMap){
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The body is parsed only when HttpUtils.allowClient accepts it; otherwise nothing
				// changes.
				if(HttpUtils.allowClient(responseBody)){
					String json = new String(responseBody);
					try {
						// mInfos is replaced before parsing. If the body is not valid JSON or
						// uploadFiles is missing, it is left as a new empty list, not null, and
						// the catch ends the parse.
						mInfos = new ArrayList<HomeListCarInfo>();
						JSONObject jsonObject = new JSONObject(json);
						JSONArray resultMain = jsonObject.getJSONArray("uploadFiles");
						if (resultMain.length() > 0 ) {
							List<HomeListCarInfo> mInfosCache = new ArrayList<HomeListCarInfo>();
							for (int i = 0; i < resultMain.length(); i++) {
								try {
									// A missing field, fileType included, throws JSONException and
									// skips only that element; the loop carries on with the rest.
									JSONObject obj = new JSONObject(resultMain.getString(i));
									String title = obj.getString("title");
									String fileFormat = obj.getString("attachType");
									String fileId = obj.getString("fileId");
									String carBrand = obj.getString("carBrand");
									String carFamily = obj.getString("carFamily");
									String carType = obj.getString("carType");
									String uploadUserName = obj.getString("userName");
									String fileType = obj.getString("fileType");
									HomeListCarInfo carInfo = new HomeListCarInfo(title,
											fileFormat, fileId, carBrand, carFamily, carType,
											uploadUserName,fileType);
									mInfosCache.add(carInfo);
									mInfos.add(carInfo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// With no parsed items no message is sent, so no adapter exists and the
						// popup buttons stay inert. Example: 5 uploads, one of them lacking
						// fileType, give mInfos 4 entries and one adapter over them.
						if(mInfos.size()>0){
							handler.obtainMessage(SHOW_MYCOLLECITON_MAIN).sendToTarget();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.e("test", "onFailure:" + error.toString());
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
		};
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
	
	private void addCollectionData(JSONArray result,String fenlei){
		
		if (result.length() > 0 ) {
			List<HomeListCarInfo> mInfosCache = new ArrayList<HomeListCarInfo>();
			for (int i = 0; i < result.length(); i++) {
				try {
					JSONObject obj = new JSONObject(result.getString(i));
					String title = obj.getString("title");
					String fileFormat = obj.getString("attachType");
					String fileId = obj.getString("fileId");
					String carBrand = obj.getString("carBrand");
					String carFamily = obj.getString("carFamily");
					String carType = obj.getString("carType");
					String uploadUserName = obj.getString("userName");
					String fileType = obj.getString("fileType");
					HomeListCarInfo carInfo = new HomeListCarInfo(title,
							fileFormat, fileId, carBrand, carFamily, carType,
							uploadUserName,fileType);
					
					mInfos.add(carInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			map.put(fenlei, mInfosCache);
			
		}
	}

	/**
	 * The action bar depends on the screen held in mBackFragment. CarSearchFragment gives style
	 * 10030 with no custom title. MeAndSettingsMainFragment gives style 1010 with the title. From
	 * any other screen, such as the collection screen after it opened a document, that same branch
	 * runs.
	 */
	private void setupActionBar() {

		// mBackFragment is read once, when the view is created, so a change to it afterwards does
		// not restyle the action bar.
		if (mContext.mBackFragment instanceof CarSearchFragment) {
			mContext.setActionBarStyle(10030);
			mContext.setActionBarMessageListener(this);
		} else {
			mContext.setActionBarStyle(1010);
			mContext.setActionBarCustomTitle(R.string.fragment_my_collection);
			mContext.setActionBarMessageListener(this);
		}
	}

	private void initRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false);
		mContext.setTopRadioGroupModen(1011);
		mContext.setTopRadioGroupChecked(this);
	}

	/**
	 * Returns true only while visible, after switching to the activity's mBackFragment. Row taps
	 * here leave that field as it was, so after opening from CarSearchFragment, back returns
	 * there.
	 */
	@Override
	public boolean onBackPressed() {
		boolean isBack = false;
		if (isVisible()) {
			mContext.setTopRadioGroupModen(1014);
			mContext.setTransactionFragment(mContext.mBackFragment);
			isBack = true;
		}
		return isBack;
	}

	/**
	 * Only the message button id is matched; any other id falls to default and does nothing in
	 * this method.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_msgbtn:
			showHorizontalPopWindow();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new popup on every tap and sizes it to the current width of the action bar's custom
	 * view; the button listener is attached after it is shown.
	 */
	private void showHorizontalPopWindow() {

		mHorizontalPopWindow = new TitleHorizontalPopWindow(mContext);
		// same width as the action bar
		mHorizontalPopWindow.setWidth(mContext.getActionBar().getCustomView()
				.getWidth());
		mHorizontalPopWindow.showAsDropDown(mContext.getActionBarCustomView());
		mHorizontalPopWindow.setButtonClickListener(mHorizontalPopWindowListener);

	}

	
	/**
	 * Builds a new list of the mInfos items whose fileType equals the chosen key, so each pick
	 * scans all uploads. Calling equals on the key keeps a null fileType from throwing. Example: 5
	 * uploads with 2 of the chosen type pass a 2-item list; with none, null is passed and no rows
	 * show.
	 */
	private void showFenleiFromMap(String fenlei){

		// filter the uploaded files by their file type
		List<HomeListCarInfo> fenleiList = new ArrayList<HomeListCarInfo>();
		// mInfos is non-null here because the only callers run after the adapter exists, and the
		// adapter is built only after mInfos was filled.
		for (HomeListCarInfo car : mInfos) {
			if(fenlei.equals(car.getFileType())){
				fenleiList.add(car);
			}
		}
		if (fenleiList != null && fenleiList.size() > 0) {
			mHomeListAdapter.updateHomeListCarInfo(fenleiList);
			mHomeListAdapter.notifyDataSetChanged();
		} else {
			mHomeListAdapter.updateHomeListCarInfo(null);
			mHomeListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Each of the four popup buttons first dismisses the popup. Then, if checkNetworkInfo returns
	 * nonzero and an adapter exists, it sets item mode 0 to 3 and filters by the matching type
	 * key. Before the first successful load a tap only closes the popup.
	 */
	class HorizontalPopWindowListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			mHorizontalPopWindow.dismiss();
			switch (v.getId()) {
			case R.id.horizonta_popwindow_maintenance:
				if (HttpUtils.checkNetworkInfo(mContext) != 0
						&& (mHomeListAdapter != null)) {
					mHomeListAdapter.setItemModen(0);
					showFenleiFromMap("\u7ef4\u4fee\u624b\u518c");
				}
				break;
			case R.id.horizonta_popwindow_diagram:
				if (HttpUtils.checkNetworkInfo(mContext) != 0
						&& (mHomeListAdapter != null)) {
					mHomeListAdapter
							.setItemModen(1);
					showFenleiFromMap("\u7535\u8def\u56fe");
				}
				break;
			case R.id.horizonta_popwindow_process:
				if (HttpUtils.checkNetworkInfo(mContext) != 0
						&& (mHomeListAdapter != null)) {
					mHomeListAdapter.setItemModen(2);
					showFenleiFromMap("\u5de5\u827a");
				}
				break;
			case R.id.horizonta_popwindow_case:
				if (HttpUtils.checkNetworkInfo(mContext) != 0
						&& (mHomeListAdapter != null)) {
					mHomeListAdapter.setItemModen(3);
					showFenleiFromMap("\u6848\u4f8b");
				}
				break;
			default:
				break;
			}
		}
		
	}
}
