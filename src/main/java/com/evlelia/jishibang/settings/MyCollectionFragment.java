/*
 * Loads the user's collected documents from the server and lists them, and lets the user narrow
 * the list to one of four categories through a popup under the action bar. onCreateView sets up
 * the action bar and radio groups, wires the list, then starts one asynchronous POST. The success
 * callback parses four category arrays into both the flat mInfos list and the per-category map,
 * then posts a message so the handler builds the adapter. The popup listener later swaps the
 * adapter's contents for one map entry, so it can act only once that adapter exists. Tapping a row
 * opens the document screen with that row's fileId.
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

public class MyCollectionFragment extends BackHandledFragment implements
		View.OnClickListener {

	/**
	 * The hosting activity, cast in onCreateView; every action bar, radio group and fragment
	 * switch goes through it, so it must be set before setupActionBar runs.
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
	 * Flat list of every parsed item across all categories; it stays null until a response parses,
	 * and it is what the first adapter shows.
	 */
	private List<HomeListCarInfo> mInfos = null;
	/**
	 * Reached only through the getter and setter; getCollectionMap builds its own local map, so
	 * this field is not what the request sends.
	 */
	private Map<String, String> paramMap;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so setAdapter runs there and
	 * not inside the parse. Each message replaces mHomeListAdapter with a new one over the current
	 * mInfos.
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
	 * A row tap opens the document only when HttpUtils.checkNetworkInfo returns nonzero; otherwise
	 * the tap does nothing.
	 */
	private AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {
				mContext.setTopRadioGroupModen(1014);
				// Stores this fragment in the activity before the switch, so the next screen has
				// it recorded as the one to return to.
				mContext.mBackFragment = MyCollectionFragment.this;
				Bundle bundle = new Bundle();
				// The fileId comes from the adapter, not from mInfos, because showFenleiFromMap
				// hands the adapter a different list after a category pick.
				bundle.putString("fileId",
						mHomeListAdapter.getFileId(position));
				mContext.setTransactionFragment(
						HomeListShowItemFragment.class, bundle);
			}
		}
	};
	// collected items grouped by category name
	private Map<String, List<HomeListCarInfo>> map = new HashMap<String, List<HomeListCarInfo>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: mContext must be set before the action bar and radio group calls, and the
		// list view must exist before initData starts the request whose result is set on it.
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
	 * Builds the request parameters: the API method name plus the session token from the UserInfo
	 * singleton.
	 */
	private void getCollectionMap(){
		UserInfo mInfo = UserInfo.getInstance(mContext);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.getUserCollect");
		paramMap.put("sessionKey", mInfo.token);
		loadCollectionData(paramMap);
	}
	
	private void loadCollectionData(Map<String, String> paramMap){

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The body is parsed only when HttpUtils.allowClient accepts it; otherwise the
				// callback does nothing and the list stays empty.
				if(HttpUtils.allowClient(responseBody)){
					String json = new String(responseBody);
					JSONArray resultMain,resultProcess,resultCase,resultDiagram;
					try {
						JSONObject jsonObject = new JSONObject(json);
						// getJSONArray throws if userCollects or any of the four category keys is
						// missing. That sends the whole parse to the catch below before mInfos is
						// replaced, so nothing is shown.
						JSONObject userCollects = jsonObject.getJSONObject("userCollects");
						resultMain = userCollects.getJSONArray("\u7ef4\u4fee\u624b\u518c");
						resultProcess = userCollects.getJSONArray("\u5de5\u827a");
						resultCase = userCollects.getJSONArray("\u6848\u4f8b");
						resultDiagram = userCollects.getJSONArray("\u7535\u8def\u56fe");
						// mInfos is replaced before the four addCollectionData calls because each
						// call appends to it; items land in it in the order of those calls.
						mInfos = new ArrayList<HomeListCarInfo>();
						addCollectionData(resultMain, "\u7ef4\u4fee\u624b\u518c");
						addCollectionData(resultProcess, "\u5de5\u827a");
						addCollectionData(resultCase, "\u6848\u4f8b");
						addCollectionData(resultDiagram, "\u7535\u8def\u56fe");
						// If every category is empty, no message is sent, no adapter is created,
						// and the popup buttons stay inert. Example: arrays of 2, 0, 3 and 1 items
						// give mInfos 6 entries and a map with three keys.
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
	
	/**
	 * Parses one category array into HomeListCarInfo items and appends each one both to mInfos and
	 * to a per-category list stored in map under fenlei. An empty array adds no map entry, and
	 * showFenleiFromMap treats a missing entry as an empty category.
	 */
	private void addCollectionData(JSONArray result,String fenlei){
		
		if (result.length() > 0 ) {
			List<HomeListCarInfo> mInfosCache = new ArrayList<HomeListCarInfo>();
			for (int i = 0; i < result.length(); i++) {
				try {
					// Each element is read as a string and re-parsed as an object. A missing field
					// throws JSONException, which skips only that element; the rest of the array
					// is still added.
					JSONObject obj = new JSONObject(result.getString(i));
					String title = obj.getString("title");
					String fileFormat = obj.getString("attachType");
					String fileId = obj.getString("fileId");
					String carBrand = obj.getString("carBrand");
					String carFamily = obj.getString("carFamily");
					String carType = obj.getString("carType");
					String uploadUserName = obj.getString("userName");
					HomeListCarInfo carInfo = new HomeListCarInfo(title,
							fileFormat, fileId, carBrand, carFamily, carType,
							uploadUserName);
					mInfosCache.add(carInfo);
					mInfos.add(carInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// An existing entry under the same key is replaced, not merged.
			map.put(fenlei, mInfosCache);
			
		}
	}

	/**
	 * Registering this fragment as the action bar's listener is how onClick receives the back and
	 * message button taps.
	 */
	private void setupActionBar() {
		mContext.setActionBarStyle(1010);
		mContext.setActionBarCustomTitle(R.string.fragment_my_collection);
		mContext.setActionBarMessageListener(this);
	}

	private void initRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false);
		mContext.setTopRadioGroupModen(1011);
		mContext.setTopRadioGroupChecked(this);
	}

	/**
	 * Returns true only while the fragment is visible, after switching to
	 * MeAndSettingsMainFragment; a hidden fragment returns false and changes nothing.
	 */
	@Override
	public boolean onBackPressed() {
		boolean isBack = false;
		if (isVisible()) {
			mContext.setTopRadioGroupModen(1014);
			mContext.setTransactionFragment(MeAndSettingsMainFragment.class);
			isBack = true;
		}
		return isBack;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_back:
			onBackPressed();
			break;
		case R.id.action_bar_msgbtn:
			showHorizontalPopWindow();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new popup on every tap and sizes it to the current width of the action bar's custom
	 * view; the button listener is attached after the popup is shown.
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
	 * Swaps the adapter's data for the stored list of one category. A category with no map entry,
	 * because its array was empty, gets null instead, so the list shows no rows. Callers must make
	 * sure mHomeListAdapter is not null.
	 */
	private void showFenleiFromMap(String fenlei){
		List<HomeListCarInfo> mList = map.get(fenlei);
		if(mList != null){
			mHomeListAdapter.updateHomeListCarInfo(mList);
			mHomeListAdapter.notifyDataSetChanged();
		}else{
			mHomeListAdapter.updateHomeListCarInfo(null);
			mHomeListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Each of the four popup buttons first dismisses the popup. Then, if checkNetworkInfo returns
	 * nonzero and an adapter exists, it sets item mode 0 to 3 and shows the matching map key.
	 * Before the first successful load a tap only closes the popup.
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
