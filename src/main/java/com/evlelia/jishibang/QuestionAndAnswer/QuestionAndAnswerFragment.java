/*
 * Shows the question list in a pull-to-refresh view and fills it through getListQuestion, with
 * results arriving in onListQuestionDone, onListQuestionNone and onAllFinish. A pull refresh
 * clears the list and asks for the first page with a null type; scrolling to the end asks for type
 * "2", passing the last item's id, and the results are appended. Every redraw goes through
 * mHandler's UPDATA_LIST message, which refills the adapter according to the checked top tab and
 * scrolls to mCurrentItem. mCurrentItem is saved before opening the question, search or detail
 * screens, so the position comes back on return. After each load, avatars are downloaded for every
 * item that has none, and each one triggers another redraw.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.RegisterOrLoginActivity;
import com.evlelia.jishibang.homelist.PullToRefreshBase;
import com.evlelia.jishibang.homelist.PullToRefreshListView;
import com.evlelia.jishibang.search.HomeOrDocumentSearchFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.OnImageDownFilsh;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;

import java.io.File;
import java.util.ArrayList;

public class QuestionAndAnswerFragment extends BackHandledFragment implements BackHandledFragment.OnListQuestionCallBack,AdapterView.OnItemClickListener,RadioGroup.OnCheckedChangeListener,View.OnClickListener,AbsListView.OnScrollListener{
	private RadioGroup mTopRadio;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private QuestionListAdapter mAdapter;
	private View mView;
	private boolean mUpdata = false;
	private MechanicalEngineerHelperActivity mContext;
	private Button mQuestionBtn;
	private int mUpdataItempos=-1;
	private ArrayList<QuestionItemInfo> mQuestionItemInfoList;	
	private GlobalDialog.Maker mMaker;
	private int mFirstVisibleItem = 0;
	private int mCurrentItem = 0;
	/**
	 * True from the moment a load-more request is sent until onAllFinish runs.
	 */
	private boolean mLoadingMore = false;
	@Override
	public void onClick(View v) {
		// The login dialog appears only when the network check returns non-zero and the user is
		// not logged in; in every other case the question screen opens.
		if(!(HttpUtils.checkNetworkInfo(mContext) == 0) && !Utils.getUserLogInStatus(mContext)){
			// A new dialog is built only when none exists or the last one has been closed, so
			// repeated taps do not stack dialogs.
			if(mMaker == null || !mMaker.isShowing()){
				mMaker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
				mMaker.setRemindMessage("需要登陆才能提问哦,亲！");
				mMaker.setEnterText("去登陆或注册");
				mMaker.setEnterListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
		                intent.setClass(mContext, RegisterOrLoginActivity.class);
		                startActivity(intent);
					}
				});
				mMaker.setCancelText("继续看看");
				mMaker.show();
			}
		}else{
			setCurrentItem();
			mContext.setTransactionFragment(QuestionFragment.class);
		}
	}	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		// True when the last row is on screen; the check below also requires its bottom edge to
		// line up with the list's bottom edge, so the list must be scrolled fully to the end.
		if(firstVisibleItem + visibleItemCount == totalItemCount){
			View lastItemView = view.getChildAt(view.getChildCount() - 1);
			// A load-more already on its way is not asked for again; onAllFinish ends it.
			if(view.getBottom() == lastItemView.getBottom() && !mLoadingMore){
				mLoadingMore = true;
				// The last item's id marks where the next page starts, and the list stays on that
				// row after the append. Example: with 20 items the index is 19, item 19's id is
				// sent with type "2", and the redraw selects row 19.
				mUpdataItempos = mQuestionItemInfoList.size() - 1;
				mCurrentItem = mUpdataItempos;
				readQuestionInfo("2",mQuestionItemInfoList.get(mUpdataItempos).mObjectId);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mView =  inflater.inflate(R.layout.question_and_answer_fragment, container, false);
		mContext = (MechanicalEngineerHelperActivity)getActivity();
		return mView;
	}
	@Override
	protected void onStartView() {
		mPullRefreshListView = (PullToRefreshListView)mView.findViewById(R.id.question_and_answer_list_view);
		mQuestionBtn = (Button)mView.findViewById(R.id.question_btn);
		mQuestionBtn.setOnClickListener(this);
		setupActionBar();		
		initBottomRadioGroup();			
		initList();		
		super.onStartView();
	}
	public void setCurrentItem() {
		mCurrentItem = mFirstVisibleItem;
	}
	private void setupActionBar() {
		mContext.setActionBarStyle(10030);		
		EditText text = (EditText)mContext.getActionBarCustomView().findViewById(R.id.action_bar_input);
		text.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setCurrentItem();
				mContext.mBackFragment = QuestionAndAnswerFragment.this;
				mContext.setTransactionFragment(HomeOrDocumentSearchFragment.class);
				return false;
			}
		});
	}
	private void initBottomRadioGroup() {
		mTopRadio = (RadioGroup)mView.findViewById(R.id.title);
		mTopRadio.check(R.id.wait_answer);
		mContext.setBottomRadioGroupVisible(this, true);
		mTopRadio.setOnCheckedChangeListener(this);
		mContext.setTopRadioGroupModen(1014);
	}
	private void initList() {
		mListView = mPullRefreshListView.getRefreshableView();		
		mAdapter = new QuestionListAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mCurrentItem = 0;
				readQuestionInfo();
			}
		});
		// Reads from the server when there is no list yet, when it is empty, or when setUpdateList
		// has asked for it; otherwise it only redraws the cached list, as when coming back from a
		// detail screen.
		if(mQuestionItemInfoList == null || mQuestionItemInfoList.isEmpty() || mUpdata){
			readQuestionInfo();
		}else{
			mHandler.sendEmptyMessage(UPDATA_LIST);
		}
	}
	public void setUpdateList(){
		mUpdata = true;
		mCurrentItem = 0;
	}
	private void readQuestionInfo() {
		// Cached avatar bitmaps are recycled before the list is cleared so their memory is
		// released rather than left to garbage collection.
		if(mQuestionItemInfoList != null){
			if(mQuestionItemInfoList.size() > 0){				
				for(QuestionItemInfo item : mQuestionItemInfoList){
					if(item.mUserImge != null){
						item.mUserImge.recycle();
					}
				}
			}
			mQuestionItemInfoList.clear();
		}
		// A full reload undoes what onListQuestionNone did: it clears the no-more mark and puts
		// back the scroll listener that load-more depends on.
		mAdapter.setNoMore(false);
		mListView.setOnScrollListener(this);
		readQuestionInfo(null,null);
	}
	private void readQuestionInfo(String freshType,String positionId) {
		// This fragment is passed in as the callback that receives the results.
		getListQuestion(freshType,positionId,this);
	}
	
	private final int UPDATA_LIST = 0;
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATA_LIST:
				// Rebuilds the adapter from the whole list; the wait-answer tab shows it without
				// rewards and the reward tab with rewards.
				mAdapter.reStart();	
				switch(mTopRadio.getCheckedRadioButtonId()){
				case R.id.wait_answer:
					mAdapter.showReward(mQuestionItemInfoList, false);
					break;
				case R.id.reward:
					mAdapter.showReward(mQuestionItemInfoList, true);
					break;
				}
				mAdapter.notifyDataSetChanged();
				// Restores the row saved before leaving, or the one picked by a refresh or a
				// load-more.
				mListView.setSelection(mCurrentItem);
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	
	/**
	 * postion is the item's index when the download starts; the image goes to that item, even if
	 * the list has changed since, and only if it has none yet.
	 */
	private void startDownUserImge(final int postion,String url) {
		// The item is captured now, so the result goes to this object even if indexes shift before
		// the download ends.
		final QuestionItemInfo item = mQuestionItemInfoList.get(postion);
		HttpUtils.getImageBitmapFromeOSS(mContext, R.dimen.question_create_user_img_height, url,false , new OnImageDownFilsh() {
			
			@Override
			public void done(int pos,File file ,Bitmap b, Exception err) {
				if(err == null){
					if(b != null){
						if(item.mUserImge == null){
							item.mUserImge = b;		
							// Each avatar that arrives causes a full redraw of the list.
							mHandler.sendEmptyMessage(UPDATA_LIST);
						}
					}
				}
			}
			
			@Override
			public void allDone(Exception err) {
			}
		});
	}
	
	@Override
	public boolean onBackPressed() {
		boolean handle = false;
		// The back key is handled only while this list is visible, and it returns to the home
		// fragment.
		if(this.isVisible()){
			mContext.setHomeFragment();
			handle = true;
		}
		return handle;
	}
	@Override
	protected void onAllFinish() {
		// Stops the refresh spinner and clears mLoadingMore, so the next scroll to the end can ask
		// for another page.
		mPullRefreshListView.onRefreshComplete();
		mLoadingMore = false;
		super.onAllFinish();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The pull-to-refresh list wraps the adapter to add its header, so the real adapter has to
		// be unwrapped.
		QuestionListAdapter adapter = (QuestionListAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
		QuestionListFragment fragment = (QuestionListFragment) mContext.mFragmentMapManager.getFragment(QuestionListFragment.class);
		// position includes the pull-to-refresh header
		fragment.setQuestionId(adapter.getItemInfo(position - 1).mObjectId);
		setCurrentItem();
		mContext.setTransactionFragment(fragment);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Changing tabs only redraws the cached list; no request is sent.
		mHandler.sendEmptyMessage(UPDATA_LIST);
	}

	@Override
	public void onListQuestionNone(String freshType) {
		// An empty load-more result ends paging: the scroll listener is removed and the adapter is
		// marked as having no more items, until a pull refresh restores both.
		if(freshType != null && "2".equals(freshType)){
			mUpdataItempos = mQuestionItemInfoList.size() - 1;
			mListView.setOnScrollListener(null);	
			mAdapter.setNoMore(true);
			Message msgm = mHandler.obtainMessage(UPDATA_LIST);
			msgm.arg1 = 2;
			mHandler.sendMessage(msgm);
		}
	}

	@Override
	public void onListQuestionDone(ArrayList<QuestionItemInfo> newlist,String freshType) {
		if(mQuestionItemInfoList == null ){
			mQuestionItemInfoList = new ArrayList<QuestionItemInfo>();
		}
		// Type "2" (load-more) appends the page at the end; a null type or "1" puts it at the
		// front. After a refresh has cleared the list, putting it at the front simply becomes the
		// whole list.
		if(freshType != null && !freshType.equals("1")){
			mQuestionItemInfoList.addAll(newlist);	
			Message msgm = mHandler.obtainMessage(UPDATA_LIST);
			msgm.arg1 = 2;
			mHandler.sendMessage(msgm);
		}else{
			mQuestionItemInfoList.addAll(0, newlist);
			mHandler.sendEmptyMessage(UPDATA_LIST);
		}
		for(QuestionItemInfo item : mQuestionItemInfoList){
			if(item.mUserUrl != null && item.mUserUrl.length() >0){
				if(item.mUserImge == null){
					// QuestionItemInfo does not override equals, so indexOf compares references
					// and returns this item's own index.
					startDownUserImge(mQuestionItemInfoList.indexOf(item),item.mUserUrl);
				}
			}
		}
		mHandler.sendEmptyMessage(UPDATA_LIST);
		mTopRadio.check(R.id.wait_answer);
		// Clearing the flag lets the next start reuse the cached list instead of reading it again.
		mUpdata = false;
	}


}
