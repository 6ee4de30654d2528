/*
 * Shows the results for one search text in two tabs, questions and documents, each filled by its
 * own request through HttpUtils. Checking a tab stores it in dataModen and posts rollRunnable 400
 * ms later. That runnable either starts the tab's request under a progress dialog or reuses the
 * adapter cached for that tab. Each response callback builds the adapter and posts a code to
 * mHandler, which swaps the list adapter or shows the empty image and dismisses the dialog. The
 * cached adapters are cleared on Back and when the view is destroyed, so the next display fetches
 * again.
 */
package com.evlelia.jishibang.search;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.QuestionAndAnswer.QuestionListFragment;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.bean.HomeListCarInfo;
import com.evlelia.jishibang.bean.Question;
import com.evlelia.jishibang.homelist.HomeListAdapter;
import com.evlelia.jishibang.homelist.HomeListShowItemFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeSearchResultFragment extends BackHandledFragment implements CarSearchFragment, View.OnClickListener {
	private MechanicalEngineerHelperActivity mContext;
	private RadioGroup mRadioGroup;
	private ListView mListView;
	
	private ActionBar mActionBar;
	
	/**
	 * Per-tab result caches; null means the tab has not been fetched since the last reset, and the
	 * load methods test exactly that.
	 */
	private QuestionListHomeAdapter mQuestionListAdapter = null;
	private HomeListAdapter mDucomentListAdapter = null;
	
	private ImageView image;
	/**
	 * Codes posted to mHandler: a list for either tab, a failure toast, or the empty image.
	 */
	private static final int SHOW_DOCUMENT_LIST = 1;
	private static final int SHOW_LOAD_FAIL = 2;
	private static final int SHOW_WENDA_LIST = 0;
	private static final int SHOW_EMPTY = 3;

	
	/**
	 * Must be set before the view is created, because onCreateView fills the action-bar input from
	 * it and both requests send it.
	 */
	private String descripitonOrKeywords;//文档的关键词 问答的问题描述
	private Dialog mDialog;
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped row is one of the adapter the list holds. dataModen names the checked tab,
			// whose adapter is set only when its load ends (400 ms or more later, never when it
			// fails), so it cannot name the rows tapped.
			switch (parent.getAdapter() instanceof QuestionListHomeAdapter ? 1 : 2) {
			case 1:
				QuestionListHomeAdapter adapter = (QuestionListHomeAdapter) parent.getAdapter();
				String questId = adapter.getQuestionItemId(position);
				QuestionListFragment fragment = (QuestionListFragment) 
						mContext.mFragmentMapManager.getFragment(QuestionListFragment.class);
				fragment.setQuestionId(questId);
				mContext.setTransactionFragment(fragment);
				break;
				
			case 2:
				// A document opens only when checkNetworkInfo returns non-zero; otherwise the tap
				// does nothing.
				if (HttpUtils.checkNetworkInfo(mContext) != 0) {
					Bundle bundle=new Bundle();
					bundle.putString("fileId", ((HomeListAdapter) parent.getAdapter()).getFileId(position));
					mContext.setTransactionFragment(HomeListShowItemFragment.class, bundle);
				}
				break;

			default:
				break;
			}
		}
	};
	
	public void setDescripitonOrKeywords(String descripitonOrKeywords) {
		this.descripitonOrKeywords = descripitonOrKeywords;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		mContext = (MechanicalEngineerHelperActivity) getActivity();
		setupActionBar();
		initRadioGroup();
		
		View view = inflater.inflate(R.layout.fragment_home_search_result, container, false);
		image = (ImageView) view.findViewById(R.id.home_result_empty_iv);
		mListView = (ListView) view.findViewById(R.id.home_question_result_lv);
		mListView.setOnItemClickListener(onItemClickListener);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.home_search_result_rg);
		
		// Attached before the question tab is checked, so that check can reach onCheckedChanged
		// and schedule the first load 400 ms later.
		mRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
		RadioButton rb = (RadioButton) mRadioGroup.findViewById(R.id.home_search_answer_rb);
		rb.setChecked(true);
	}
	
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.home_search_answer_rb:
				// Both tabs post the same runnable, which reads dataModen when it runs, not when
				// it was posted.
				dataModen = 1;
				mHandler.postDelayed(rollRunnable, 400);
				break;

			case R.id.home_search_document_rb:
				dataModen = 2;
				mHandler.postDelayed(rollRunnable, 400);
				break;
			}
		}
	};
	
	private void loadAnswerData() {
		if (this.mQuestionListAdapter == null) {
			final List<Question> questionList =new ArrayList<Question>();
			// The dialog is not cancelable (last argument false), so it stays up until mHandler
			// dismisses it.
			mDialog = ProgressDialog.show(mContext, "", "资料加载中...", false);
			Map<String, String> questionParamMap = new HashMap<String, String>();
			questionParamMap.put("description", descripitonOrKeywords);
			questionParamMap.put("method", "jsb.api.searchQuestionList");
			AsyncHttpResponseHandler responseHandler =new AsyncHttpResponseHandler() {
	            @Override
	            public void onSuccess(int statusCode, Header[] headers,
	                    byte[] responseBody) {
	            	 // A body that allowClient rejects is treated like a network failure.
	            	 if (HttpUtils.allowClient(responseBody)) {
	            		 String json = new String(responseBody);
		                 try {
		                     JSONObject jsonObject =new JSONObject(json);
		                     JSONArray result=jsonObject.getJSONArray("questionList");
							for (int i = 0; i < result.length(); i++) {
								// Each array element is read as a string and parsed again into its
								// own object.
								JSONObject obj =new JSONObject(result.getString(i));
								String description=obj.getString("description");
								String createTime = obj.getString("createTime");
								String createTimeFormat = Utils.getTimeFormatText(Utils.converToDateTime(createTime));
								String userName = obj.getString("userName");
								String userImage = obj.getString("userImage");
								int reward = obj.getInt("reward");
								int rewardType = obj.getInt("type");
								String id = obj.getString("questionId");
								Question question = new Question(id, description, 
										createTimeFormat, userName, userImage, reward, rewardType);
								questionList.add(question);
							}
							// The adapter is stored even when the list is empty, so returning to
							// this tab later sends SHOW_EMPTY from the cache without a new
							// request.
							mQuestionListAdapter = new QuestionListHomeAdapter(mContext, questionList);
							if (questionList.size() > 0) {
								mHandler.obtainMessage(SHOW_WENDA_LIST).sendToTarget();
							} else {
								mHandler.obtainMessage(SHOW_EMPTY).sendToTarget();
							}
		                 } catch (Exception e) {
		                     e.printStackTrace();
		                     // A row that cannot be read fails the load, so the dialog is dismissed.
		                     mHandler.obtainMessage(SHOW_LOAD_FAIL).sendToTarget();
		                 }
	            	} else {
	            		mHandler.obtainMessage(SHOW_LOAD_FAIL).sendToTarget();
					}
	            }

	            @Override
	            public void onFailure(int statusCode, Header[] headers,
	                    byte[] responseBody, Throwable error) {
	                Log.e("test", "onFailure:" + error.toString());
	                mHandler.obtainMessage(SHOW_LOAD_FAIL).sendToTarget();
	            }
	            @Override
	            public void onFinish() {
	            	try {
						// Holds the finish callback for one second before the base onFinish runs.
						Thread.sleep(1000);

	            	} catch (InterruptedException e) {
	            		e.printStackTrace();
	            	}
	            	super.onFinish();
	            }
			};
			HttpUtils.asyncHttpClientPost(questionParamMap, responseHandler);
		} else {
			if (mQuestionListAdapter.getCount() > 0) {
				mHandler.obtainMessage(SHOW_WENDA_LIST).sendToTarget();
			} else {
				mHandler.obtainMessage(SHOW_EMPTY).sendToTarget();
			}
		}
	}
	
	private void loadDocumentData() {
		if (mDucomentListAdapter == null) {
			final List<HomeListCarInfo> documentList = new ArrayList<HomeListCarInfo>();
			mDialog = ProgressDialog.show(mContext, "", "资料加载中...", false);
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "jsb.api.searchFileList");
			// The document search sends its text under "keyWords", while the question search uses
			// "description".
			paramMap.put("keyWords", descripitonOrKeywords);
			AsyncHttpResponseHandler responseHandler =new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (HttpUtils.allowClient(responseBody)) {
						String json = new String(responseBody);
						try {
							JSONObject jsonObject =new JSONObject(json);
							JSONArray result=jsonObject.getJSONArray("fileDataList");
							for (int i = 0; i < result.length(); i++) {
								JSONObject obj =new JSONObject(result.getString(i));
								String title=obj.getString("title");
								String fileFormat=obj.getString("attachType");
								String fileId=obj.getString("fileId");
								String carBrand=obj.getString("carBrand");
								String carFamily=obj.getString("carFamily");
								String carType=obj.getString("carType");
								String uploadUserName=obj.getString("userName");
								String fileType=obj.getString("fileType");
								HomeListCarInfo info = new HomeListCarInfo(title, fileFormat, fileId, carBrand, carFamily, carType, uploadUserName, fileType);
								documentList.add(info);
							}
							// As with questions, an empty result is still cached, so later visits
							// show the empty image at once.
							mDucomentListAdapter = new HomeListAdapter(mContext, documentList);
							if (documentList.size() > 0) {
								mHandler.obtainMessage(SHOW_DOCUMENT_LIST).sendToTarget();
							} else {
								mHandler.obtainMessage(SHOW_EMPTY).sendToTarget();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A row that cannot be read fails the load, so the dialog is dismissed.
							mHandler.obtainMessage(SHOW_LOAD_FAIL).sendToTarget();
						}
					} else {
						mHandler.obtainMessage(SHOW_LOAD_FAIL).sendToTarget();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Log.e("test", "onFailure:" + error.toString());
					mHandler.obtainMessage(SHOW_LOAD_FAIL).sendToTarget();
				}
				@Override
				public void onFinish() {
					try {
						Thread.sleep(1000);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					super.onFinish();
				}
			};
			HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
		} else {
			if (mDucomentListAdapter.getCount() > 0) {
				mHandler.obtainMessage(SHOW_DOCUMENT_LIST).sendToTarget();
			} else {
				mHandler.obtainMessage(SHOW_EMPTY).sendToTarget();
			}
		}
	}
	
	/**
	 * 0 before any tab is checked, 1 for questions, 2 for documents; rollRunnable treats any value
	 * other than 1 as documents.
	 */
	private int dataModen = 0;
	/**
	 * Built without a Looper argument, so it is bound to the thread that creates the fragment, and
	 * handleMessage runs there even when a message is sent from a response callback.
	 */
	private Handler mHandler = new Handler(){
		@Override 
        public void handleMessage(Message msg) { 
            switch (msg.what) { 
            case SHOW_WENDA_LIST: 
                // The adapter is set here rather than in the callback, so the list changes on the
                // handler's thread.
                mListView.setAdapter(mQuestionListAdapter); 
                mDialog.dismiss(); 
                mListView.setVisibility(View.VISIBLE); 
                image.setVisibility(View.GONE); 
                break; 
            case SHOW_DOCUMENT_LIST: 
                mListView.setAdapter(mDucomentListAdapter); 
                mDialog.dismiss(); 
                mListView.setVisibility(View.VISIBLE); 
                image.setVisibility(View.GONE); 
                break; 
            case SHOW_LOAD_FAIL: 
            	mDialog.dismiss(); 
                // A failure leaves the list and the empty image as they were and only shows a
                // toast.
                Utils.toast(mContext, "网络异常!");
                break; 
            case SHOW_EMPTY:
            	mDialog.dismiss();  
                mListView.setVisibility(View.GONE);
            	image.setVisibility(View.VISIBLE);
            	break;
            } 
            if (mDialog.isShowing()) { 
                mDialog.dismiss(); 
            } 
        } 
    }; 
    
    Runnable rollRunnable = new Runnable() { 
        @Override 
        public void run() { 
            // Drops any other queued post of this runnable. For example, if both tabs are checked
            // within 400 ms, the first run cancels the second post and loads only the tab stored
            // last in dataModen.
            mHandler.removeCallbacks(this); 
            if (dataModen == 1) {
            	loadAnswerData();
			} else {
				loadDocumentData();
			}
        } 
    }; 
	
	private void setupActionBar() {
		mContext.setupActionBar();
		mActionBar =getActivity().getActionBar();
		mActionBar.show();
		// Only the custom view is shown: home, up and title are turned off below.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		addTitlebtninActionBar();
	}
	
	private void addTitlebtninActionBar() {
		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against a new RelativeLayout that it is not attached to, so the layout's params
		// are resolved but the view stays detached until setCustomView.
		View titleView = inflater.inflate(R.layout.action_bar_search_view, new RelativeLayout(mContext), false);
		ImageButton back = (ImageButton) titleView.findViewById(R.id.action_bar_back);
		Button searchButton = (Button) titleView.findViewById(R.id.action_bar_search);
		ImageView deleteImageView = (ImageView) titleView.findViewById(R.id.action_bar_delete_iv);
		EditText searchInput = (EditText) titleView.findViewById(R.id.action_bar_input);
		searchInput.setText(descripitonOrKeywords);
		// Any touch on the input switches back to the search-entry screen to edit the text.
		searchInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mContext.setTransactionFragment(HomeOrDocumentSearchFragment.class);
				// Returning false lets the EditText still handle the touch.
				return false;
			}
		});
		mActionBar.setCustomView(titleView);
		back.setOnClickListener(this);
		// The result screen hides search and clear, so the input is used only to go back to
		// editing.
		searchButton.setVisibility(View.INVISIBLE);
		deleteImageView.setVisibility(View.INVISIBLE);
	}
	
	private void initRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false);
		mContext.setTopRadioGroupModen(1014);
	}
	
	@Override
	public boolean onBackPressed() {
		if (isVisible()) {
			// Clearing both caches makes the next visit fetch again; when the fragment is not
			// visible, false lets the caller handle Back.
			mDucomentListAdapter = null;
			mQuestionListAdapter = null;
			mContext.setTransactionFragment(mContext.mBackFragment); 
			return true;
		}
		return false;
	}
	
	@Override
	public void onDestroyView() {
		// Cleared with the view as well, so a recreated view never shows results from a different
		// search text.
		mDucomentListAdapter = null;
		mQuestionListAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_back:
			// The action-bar back button goes through onBackPressed, so it also clears the caches
			// and does nothing while the fragment is not visible.
			onBackPressed();
			break;
		}
	}
}
