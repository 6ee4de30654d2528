/*
 * Shows the detail screen for one question inside MechanicalEngineerHelperActivity: the creator
 * header, a grid of question pictures, a list of follow-up messages and the list of answers with
 * up and down votes. A caller first hands over the question with setQuestionItem or setQuestionId.
 * onStartView then binds the views and adapters and, when an id is present, requests the question
 * detail (passing this fragment as its OnQuestionDetailCallBack) and the answer list. HTTP and
 * image-download callbacks write the shared fields mItemInfo, mAnswerList, mImgBitList and
 * mImgFileList, then post a code to mHandler, which redraws the matching widgets. onBackPressed
 * releases the pictures and lists and switches back to QuestionAndAnswerFragment.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.RegisterOrLoginActivity;
import com.evlelia.jishibang.homelist.ListViewForScrollView;
import com.evlelia.jishibang.settings.ToCertificationUserFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.CircleImageView;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.OnImageDownFilsh;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;
import com.evlelia.jishibang.widget.GridViewForScrollView;
import com.evlelia.jishibang.widget.PictureAlertActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListFragment extends BackHandledFragment implements AdapterView.OnItemClickListener,
		AnswerListAdapter.OnClickUpOrDown, BackHandledFragment.OnQuestionDetailCallBack {

	private View mView = null;
	private MechanicalEngineerHelperActivity mContext;
	/**
	 * Set by setUpdata when the user is sent to log in; onResume then redraws so the buttons match
	 * the new login state. Cleared again by the UPDATA_QUEST_INFO and UPDATA_ANSWER_LIST messages.
	 */
	private boolean mNeedUpdate = false;
	private GridViewForScrollView mQuestionImgListView = null;
	private ListViewForScrollView mAnswerListView = null;
	private ListViewForScrollView mAddQuestionListView = null;
	private CircleImageView mCreateUserImg;
	private ImageView mApproveIcon;
	private TextView mCreateUserNameView;
	private TextView mCountText;
	private TextView mAnswerTime;
	private TextView mQuestionMsgText;
	private TextView mTagText;
	private TextView mAnswerCount;
	private Button mAddCount, mAddQuestion, mGotoAnswer;
	private ImageListAdapter mImgListAdapter;
	private AnswerListAdapter mAnswerListAdapter;
	private AddQuestionAdapter mAddQuestionAdapter;
	private ArrayList<AnswerItemInfo> mAnswerList;
	/**
	 * Cropped question pictures in the order their downloads finish; shared by reference with
	 * ImageListAdapter and recycled in onBackPressed.
	 */
	private ArrayList<Bitmap> mImgBitList = null;
	/**
	 * Downloaded picture files, appended alongside mImgBitList so index n of both lists refers to
	 * the same picture; onItemClick opens the file at the tapped position.
	 */
	private ArrayList<File> mImgFileList = null;
	private ArrayList<String> mQuestionImgList;
	private Bitmap mCreaterImgBit = null;
	/**
	 * mExtrasQuestion fills an answer's follow-up text when the server's lastAsk is empty;
	 * mQuestionId gates loading in onStartView.
	 */
	private String mExtrasQuestion = null, mQuestionId = null;
	/**
	 * Sent as startRow and pageSize to the listReply request; no shown code changes mStartRow, so
	 * each request asks for rows from 0 with up to 100 replies.
	 */
	private int mStartRow=0, mPageSize = 100;
	private QuestionItemInfo mItemInfo;
	
	/**
	 * Message codes for mHandler; each one selects which part of the screen handleMessage redraws.
	 */
	private final int UPDATA_QUEST_IMGLIST = 0;
	private final int UPDATA_ANSWER_LIST = 1;
	private final int UPDATA_CREATE_USERIMAG = 2;
	private final int UPDATA_QUEST_INFO = 3;
	private final int UPDATA_ADD_QUEST_LIST =4;
	
	@Override
	public void onResume() {
		// Only redraws after setUpdata asked for it, so an ordinary resume keeps the current views
		// untouched.
		if(mNeedUpdate){
			setupView();
			if(mAnswerListAdapter != null && mAnswerList != null){
				mAnswerListAdapter.setList(mAnswerList);
				mAnswerListAdapter.notifyDataSetChanged();
			}
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.question_user_fragment, container, false);
        mContext = (MechanicalEngineerHelperActivity)getActivity();
        return mView;
    }
	
	/**
	 * Loads only when setQuestionItem or setQuestionId has been called first; otherwise the views
	 * and adapters are bound but stay empty. setupView runs before the detail arrives, so it works
	 * with whatever mItemInfo holds at that moment.
	 */
	@Override
	protected void onStartView() {
		findView();
		setupActionBar();
		initBottomRadioGroup();
		initList();
		if(mQuestionId != null){
			setupView();
			getQuestionDetail(mQuestionId,this);
			getAnswerInfo();
		}
		super.onStartView();
	}
	
	public void setUpdata(){
		mNeedUpdate = true;
	}
	
	private void findView(){
		mCreateUserImg = (CircleImageView)mView.findViewById(R.id.user_img);
		mApproveIcon = (ImageView)mView.findViewById(R.id.approve_icon);
		mCreateUserNameView = (TextView)mView.findViewById(R.id.user_name);
		mCountText = (TextView)mView.findViewById(R.id.count_text);
		mAnswerTime = (TextView)mView.findViewById(R.id.answer_time);
		mQuestionMsgText = (TextView)mView.findViewById(R.id.question_message);
		mTagText = (TextView)mView.findViewById(R.id.tag_text);
		mAnswerCount = (TextView)mView.findViewById(R.id.answer_count);
		mAddCount = (Button)mView.findViewById(R.id.add_count);
		mAddQuestion = (Button)mView.findViewById(R.id.add_question);
		mGotoAnswer = (Button)mView.findViewById(R.id.goto_answer);
	}
	
	private void setupActionBar(){
		mContext.setActionBarStyle(1005);
		mContext.setActionBarCustomTitle(R.string.question_and_answer);
	}

	private void initBottomRadioGroup(){
		mContext.setBottomRadioGroupVisible(this, false);
		mContext.setTopRadioGroupModen(1014);
	}
	
	/**
	 * The answer adapter is built with the current mItemInfo and later receives the full detail
	 * through setQuestInfo in onQuestionDetail. The follow-up list starts hidden until
	 * UPDATA_ADD_QUEST_LIST finds messages.
	 */
	private void initList(){
		mQuestionImgListView = (GridViewForScrollView)mView.findViewById(R.id.question_img_list_view);
		mQuestionImgListView.setOnItemClickListener(this);
		mAddQuestionListView = (ListViewForScrollView)mView.findViewById(R.id.add_question_list_view);
		mAddQuestionAdapter = new AddQuestionAdapter();
		mAddQuestionListView.setAdapter(mAddQuestionAdapter);
		mAddQuestionListView.setVisibility(View.GONE);
		mAnswerListView = (ListViewForScrollView)mView.findViewById(R.id.answer_list_view);
		mAnswerListView.setOnItemClickListener(this);
		mAnswerListAdapter = new AnswerListAdapter(mContext, mItemInfo);
		mAnswerListAdapter.setOnClickUpOrDown(this);
		mAnswerListView.setAdapter(mAnswerListAdapter);
		mAnswerListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
	 * that created the fragment; network and download callbacks post codes here instead of
	 * touching views themselves.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case UPDATA_QUEST_INFO:
					setupView();
					mNeedUpdate = false;
					break;
				case UPDATA_QUEST_IMGLIST:
					mImgListAdapter.setBitmapList(mImgBitList);
					mImgListAdapter.notifyDataSetChanged();
					break;
				case UPDATA_ANSWER_LIST:
					mAnswerListAdapter.setList(mAnswerList);
					mAnswerListAdapter.notifyDataSetChanged();
					mNeedUpdate = false;
					break;
				case UPDATA_ADD_QUEST_LIST:
					// The follow-up list is shown only when the question has at least one
					// follow-up message, and hidden again when it has none.
					if(mItemInfo.mAddQuestion != null && mItemInfo.mAddQuestion.size() > 0){
						mAddQuestionListView.setVisibility(View.VISIBLE);
						mAddQuestionAdapter.notifyDataSetChanged();
					}else{
						mAddQuestionListView.setVisibility(View.GONE);
					}
					break;
				case UPDATA_CREATE_USERIMAG:
					// Falls back to the default avatar while the creator's picture is missing or
					// still downloading.
					if(mItemInfo.mUserImge != null )
						mCreateUserImg.setImageBitmap(mItemInfo.mUserImge);
					else
						mCreateUserImg.setImageResource(R.drawable.icon_me_normal);
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Redraws the header and chooses which action buttons appear. The answer button is shown only
	 * when the viewer is not the creator and mStatus is not 2; the add-reward and follow-up
	 * buttons are shown only to the creator and only while mStatus is not 2. Listeners are
	 * attached again on every call, replacing the earlier ones.
	 */
	private void setupView(){
		UserInfo userInfo = UserInfo.getInstance(mContext);
		if(!mItemInfo.mUserId.equals(userInfo.userId) && mItemInfo.mStatus != 2){
			mGotoAnswer.setVisibility(View.VISIBLE);
			mGotoAnswer.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// A logged-out user gets a dialog whose enter button opens
					// RegisterOrLoginActivity; setUpdata makes onResume redraw once they come
					// back.
					if(!Utils.getUserLogInStatus(mContext)){
						GlobalDialog.Maker maker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
						maker.setRemindMessage("\u9700\u8981\u767b\u9646\u624d\u80fd\u7ee7\u7eed\u64cd\u4f5c,\u4eb2\uff01");
						maker.setEnterText("\u53bb\u767b\u9646\u6216\u6ce8\u518c");
						maker.setEnterListener(new View.OnClickListener(){

							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
								intent.setClass(mContext, RegisterOrLoginActivity.class);
								startActivity(intent);
								setUpdata();
							}
						});
						maker.setCancelText("\u7ee7\u7eed\u770b\u770b");
						maker.show();
						return;
					}else{
						// certification must parse as an int, or Integer.valueOf throws. 0 shows a
						// message-only dialog, -1 shows a dialog whose enter button opens
						// ToCertificationUserFragment, and any other value opens AnswerFragment
						// for this question.
						int certification = Integer.valueOf(userInfo.certification);
						switch(certification){
							case 0:
								GlobalDialog.Maker reviewMaker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
								reviewMaker.setRemindMessage("\u60a8\u7684\u8d44\u6599\u6b63\u5728\u5ba1\u6838\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\uff01");
								reviewMaker.setCancelText("\u6211\u77e5\u9053\u4e86");
								reviewMaker.show();
								break;
							case -1:
								GlobalDialog.Maker certifyMaker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
								certifyMaker.setRemindMessage("\u9700\u8981\u8ba4\u8bc1\u6280\u5e08\u624d\u53ef\u4ee5\u56de\u7b54\uff01");
								certifyMaker.setEnterText("\u53bb\u8ba4\u8bc1");
								certifyMaker.setEnterListener(new View.OnClickListener(){

									@Override
									public void onClick(View arg0) {
										ToCertificationUserFragment toCertification = (ToCertificationUserFragment) mContext.mFragmentMapManager
												.getFragment(ToCertificationUserFragment.class);
										QuestionAndAnswerFragment currentFragment = (QuestionAndAnswerFragment) mContext.mFragmentMapManager.getFragment(QuestionAndAnswerFragment.class);
										// The certification screen is given
										// QuestionAndAnswerFragment as the fragment it returns to,
										// not this one.
										toCertification.setCurrentFragment(currentFragment);
										mContext.setTransactionFragment(ToCertificationUserFragment.class);
									}
								});
								certifyMaker.setCancelText("\u518d\u770b\u770b");
								certifyMaker.show();
								break;
							default:
								AnswerFragment answerFragment = (AnswerFragment) mContext.mFragmentMapManager
										.getFragment(AnswerFragment.class);
								answerFragment.setQuestionMessage(mItemInfo);
								mContext.setTransactionFragment(AnswerFragment.class);
								break;
						}
					}
				}
				
			});
		}else{
			mGotoAnswer.setVisibility(View.GONE);
		}
		if(mItemInfo.mUserImge != null ){
			mCreateUserImg.setImageBitmap(mItemInfo.mUserImge);
		}else{
			mCreateUserImg.setImageResource(R.drawable.icon_me_normal);
		}
		mApproveIcon.setVisibility(mItemInfo.mApprove == 1 ? View.VISIBLE : View.GONE);
		mCreateUserNameView.setText(mItemInfo.mUserName);
		// A reward count of 0 hides the reward label instead of showing a zero.
		if(mItemInfo.mRewardCount == 0){
			mCountText.setVisibility(View.GONE);
		}else{
			mCountText.setVisibility(View.VISIBLE);
			mCountText.setText(mContext.getString(R.string.fragment_question_reward_count, mItemInfo.mRewardCount));
		}
		mAnswerTime.setText(mItemInfo.mTime);
		mQuestionMsgText.setText(mItemInfo.mMessage);
		// A null or empty tag hides the tag label.
		if(mItemInfo.mTag == null || mItemInfo.mTag.length()<1){
			mTagText.setVisibility(View.GONE);
		}else{
			mTagText.setVisibility(View.VISIBLE);
			mTagText.setText(mItemInfo.mTag);
		}
		mAnswerCount.setText(mContext.getString(R.string.fragment_question_answer_count, mItemInfo.mAnswerCount));
		if(mItemInfo.mStatus == 2){
			mAddCount.setVisibility(View.GONE);
			mAddQuestion.setVisibility(View.GONE);
		}else if(mItemInfo.mUserId.equals(userInfo.userId)){
			mAddCount.setVisibility(View.VISIBLE);
			mAddCount.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The fragment instances come from mFragmentMapManager, so the question is
					// handed over with setQuestionInfo or setObjectId before switching to it.
					AddquestionCountFragment fragment = (AddquestionCountFragment) mContext.mFragmentMapManager.getFragment(AddquestionCountFragment.class);
					fragment.setQuestionInfo(mItemInfo);
					mContext.setTransactionFragment(fragment);
				}
				
			});
			mAddQuestion.setVisibility(View.VISIBLE);
			mAddQuestion.setClickable(true);
			mAddQuestion.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					QuestionFragment fragment = (QuestionFragment) mContext.mFragmentMapManager.getFragment(QuestionFragment.class);
					fragment.setObjectId(mItemInfo.mObjectId);
					mContext.setTransactionFragment(fragment);
				}
				
			});
		}else{
			mAddCount.setVisibility(View.GONE);
			mAddQuestion.setVisibility(View.GONE);
			// Clicks are disabled as well as hidden, so a stale listener from an earlier redraw
			// cannot fire.
			mAddQuestion.setClickable(false);
		}
	}

	/**
	 * Receives the loaded question and its picture URLs. It stores the question, passes it to both
	 * adapters, starts the avatar and picture downloads, then redraws the header and the answer
	 * list.
	 */
	@Override
	public void onQuestionDetail(QuestionItemInfo item, ArrayList<String> list) {
		this.mItemInfo = item;
		mAnswerListAdapter.setQuestInfo(mItemInfo);
		mAddQuestionAdapter.setMessages(mItemInfo.mAddQuestion);
		mHandler.sendEmptyMessage(UPDATA_ADD_QUEST_LIST);
		// The avatar is downloaded only when a URL exists and no bitmap is cached; done checks
		// again for null, so a second download that finishes later does not replace the first
		// picture.
		if(this.mItemInfo.mUserUrl != null && this.mItemInfo.mUserImge == null)
			HttpUtils.getImageBitmapFromeOSS(mContext, R.dimen.question_create_user_img_height,
					this.mItemInfo.mUserUrl, false, new OnImageDownFilsh(){

						@Override
						public void done(int postion, File file, Bitmap bit, Exception err) {
							if(err == null && bit != null){
								if(mItemInfo.mUserImge == null){
									mItemInfo.mUserImge = bit;
									mHandler.sendEmptyMessage(UPDATA_CREATE_USERIMAG);
								}
							}
						}

						@Override
						public void allDone(Exception err) {
							
						}
				
			});
		// An empty or null picture list leaves the grid's current visibility and adapter
		// untouched.
		if(list == null || list.size() < 1){
			
		}else{
			mQuestionImgList = list;
			if (mQuestionImgList == null || mQuestionImgList.size() < 1)
			{
				mQuestionImgListView.setVisibility(View.GONE);
			}
			else
			{
				mQuestionImgListView.setVisibility(View.VISIBLE);
				// A fresh adapter is set for each detail load, and it copies the URL list, so its
				// count stays fixed even after mQuestionImgList is cleared.
				mImgListAdapter = new ImageListAdapter();
				mImgListAdapter.setList(mQuestionImgList);
				mQuestionImgListView.setAdapter(mImgListAdapter);
				mImgListAdapter.notifyDataSetChanged();

				HttpUtils.getImageBitmapFromeOSS(mContext,
						R.dimen.question_img_width, mQuestionImgList,
						new OnImageDownFilsh() {

							@Override
							public void done(int postion, File file, Bitmap bit,
									Exception err) {
								// Failed downloads are skipped. Bitmaps and files are appended in
								// arrival order and both lists share that order; every success
								// posts a redraw, so the grid fills in one cell at a time.
								if (err == null && bit != null) {
									if (mImgBitList == null)
									{
										mImgBitList = new ArrayList<Bitmap>();
									}
									if (mImgFileList == null)
									{
										mImgFileList = new ArrayList<File>();
									}
									mImgBitList.add(Utils.imageCrop(bit));
									mImgFileList.add(file);
									mHandler.sendEmptyMessage(UPDATA_QUEST_IMGLIST);
								}
							}

							@Override
							public void allDone(Exception err) {

							}

						});
			}
		}
		setupView();
		mHandler.sendEmptyMessage(UPDATA_ANSWER_LIST);
	}
	
	/**
	 * Fetches the replies for mItemInfo.mObjectId and rebuilds mAnswerList from them. A rejected
	 * response or an empty replyList returns early and leaves the existing list unchanged.
	 */
	private void getAnswerInfo(){
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.listReply");
		paramMap.put("questionId", mItemInfo.mObjectId);
		paramMap.put("startRow", "" + mStartRow);
		paramMap.put("pageSize", "" + mPageSize);
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(!HttpUtils.allowClient(responseBody)){
					return;
				}
				String json = new String(responseBody);
				try {
					JSONArray messageArray = null;
					JSONObject itemobject;
					AnswerItemInfo iteminfo;
					JSONObject jsonObject = new JSONObject(json);
					// getJSONArray throws JSONException when replyList is absent, and that lands
					// in the catch below, which also covers any reply missing one of the fields
					// read here.
					messageArray = jsonObject.getJSONArray("replyList");
					if(messageArray == null || messageArray.length() < 1){
						return;
					}
					// The list is cleared rather than replaced, so the adapter's reference set
					// through setList keeps pointing at the same list.
					if(mAnswerList == null)
						mAnswerList = new ArrayList<AnswerItemInfo>();
					else
						mAnswerList.clear();
					for(int i=0; i < messageArray.length() ; i++){
						itemobject = messageArray.getJSONObject(i);
						iteminfo = new AnswerItemInfo();
						iteminfo.mAnswerId = itemobject.getString("id");
						iteminfo.mConversationId = itemobject.getString("conversationId");
						iteminfo.mAnswerMessage = itemobject.getString("firstReply");
						iteminfo.mAddAnswer = itemobject.getString("lastReply");
						iteminfo.mAddQuest = itemobject.getString("lastAsk");
						iteminfo.mAnswerUserId = itemobject.getString("userId");
						iteminfo.mAnswerUserTag = itemobject.getString("userTitle");
						iteminfo.mAnswerUserImgeUrl = itemobject.getString("userImage");
						if(iteminfo.mAddQuest == null || iteminfo.mAddQuest.length()<1){
							iteminfo.mAddQuest = mExtrasQuestion;
						}
						// The display name is the real name, or the user name when the real name
						// is empty.
						String name= itemobject.getString("realName");
						if(name == null || name.length()<1){
							name= itemobject.getString("userName");
						}
						iteminfo.mAnswerUserName = name;
						String time = itemobject.getString("updateTime");
						// updateTime is turned into a date and then into the display string stored
						// in mTime.
						iteminfo.mDate = Utils.converToDateTime(time);
						iteminfo.mTime = Utils.getTimeString(iteminfo.mDate);
						iteminfo.mStatus = itemobject.getInt("state");
						iteminfo.mDownNum = itemobject.getInt("downNum");
						iteminfo.mUpNum = itemobject.getInt("upNum");
						// The contains check relies on AnswerItemInfo's equality to skip
						// duplicates; the redraw is posted after each reply, so the list grows
						// while parsing continues.
						if(!mAnswerList.contains(iteminfo))  mAnswerList.add(iteminfo);
						mHandler.sendEmptyMessage(UPDATA_ANSWER_LIST);
						// Avatars are fetched only for replies with a non-empty image URL, indexed
						// by the loop position.
						if(iteminfo.mAnswerUserImgeUrl != null && iteminfo.mAnswerUserImgeUrl.length() >0)
							startDownUserImge(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(Utils.DEBUG)
				error.printStackTrace();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			
		};
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}
	
	/**
	 * Does nothing when checkNetworkInfo reports 0. A logged-out user gets the login dialog;
	 * otherwise the tapped button's id decides whether an up or a down vote is sent.
	 */
	@Override
	public void onClickUpOrDown(View button, AnswerItemInfo item, int postion) {
		if(HttpUtils.checkNetworkInfo(mContext) == 0){
			return;
		}
		if(!Utils.getUserLogInStatus(mContext)){
			GlobalDialog.Maker maker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
    		maker.setRemindMessage("\u9700\u8981\u767b\u9646\u624d\u80fd\u70b9\u8d5e\u54e6,\u4eb2\uff01");
    		maker.setEnterText("\u53bb\u767b\u9646\u6216\u6ce8\u518c");
    		maker.setEnterListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(mContext, RegisterOrLoginActivity.class);
					startActivity(intent);
					setUpdata();
				}
    		});
    		maker.setCancelText("\u7ee7\u7eed\u770b\u770b");
    		maker.show();
		}else{
			switch (button.getId())
	        {
	        case R.id.answer_up_btn:
	        	clickUpDown(item,UP);
	            break;
	        case R.id.answer_down_btn:
	        	clickUpDown(item,DOWN);
	            break;
	        }
		}
	}

	@Override
	public void onClickApprove() {
		mHandler.sendEmptyMessage(UPDATA_QUEST_INFO);
	}
	
	/**
	 * Sent to the server as the actionType of a vote: 1 for up, 2 for down.
	 */
	private final static int UP = 1, DOWN = 2;
	
	/**
	 * Posts one vote for a reply with the user's session token. A response that allowClient
	 * rejects shows a message dialog and leaves the counts alone; an accepted one adds 1 to the
	 * local up or down count. Either way the item's mCanChick is cleared and the list redrawn. On
	 * failure nothing changes, so mCanChick keeps its old value.
	 */
	private void clickUpDown(final AnswerItemInfo item, final int status){
		UserInfo userInfo = UserInfo.getInstance(mContext);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.feedBackReply");
		paramMap.put("sessionKey", userInfo.token);
		paramMap.put("replyId", item.mAnswerId);
		paramMap.put("actionType", "" + status);
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(!HttpUtils.allowClient(responseBody)){
					GlobalDialog.Maker maker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
					maker.setRemindMessage("\u4e0d\u53ef\u4ee5\u91cd\u590d\u70b9\u7684\uff0c\u4eb2\uff01");
					maker.setEnterText("\u6211\u77e5\u9053\u4e86");
					maker.show();
				}else{
					switch(status){
						case UP:
							item.mUpNum++;
							break;
						case DOWN:
							item.mDownNum++;
							break;
					}
				}
				item.mCanChick=false;
				mHandler.sendEmptyMessage(UPDATA_ANSWER_LIST);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] bytes, Throwable throwable) {
				
			}};
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}

	private void startDownUserImge(final int postion){
		// The item is taken now, so the picture goes to it even if the list is cleared or refilled
		// before the download finishes.
		final AnswerItemInfo item = mAnswerList.get(postion);
			HttpUtils.getImageBitmapFromeOSS(mContext, R.dimen.question_create_user_img_height,
					item.mAnswerUserImgeUrl, false, new OnImageDownFilsh(){

						@Override
						public void done(int pos, File file, Bitmap bit, Exception err) {
							if(err == null && bit != null){
								item.mAnswerUserImge = bit;
								mHandler.sendEmptyMessage(UPDATA_ANSWER_LIST);
							}
						}

						@Override
						public void allDone(Exception err) {
							
						}
				
			});
	}
	
	/**
	 * Must be called before onStartView; the question's object id becomes mQuestionId, which
	 * triggers loading.
	 */
	public void setQuestionItem(QuestionItemInfo item){
		mItemInfo = item;
		mQuestionId = mItemInfo.mObjectId;
	}
	
	/**
	 * Starts from an empty QuestionItemInfo holding only the id; the header fields stay empty
	 * until onQuestionDetail replaces the object.
	 */
	public void setQuestionId(String id){
		mItemInfo = new QuestionItemInfo();
		mItemInfo.mObjectId = id;
		mQuestionId = id;
	}

	/**
	 * Consumes the back press by returning true, after releasing the pictures, clearing the URL,
	 * answer and file lists, and switching to QuestionAndAnswerFragment.
	 */
	@Override
	public boolean onBackPressed() {
		if(mImgBitList != null && mImgBitList.size() > 0){
			// bitmaps are recycled explicitly only on API 21 and later
			if(Build.VERSION.SDK_INT > 20){
				for(Bitmap bit : mImgBitList){
					bit.recycle();
				}
			}
			mImgBitList.clear();
		}
		// The creator's avatar in mItemInfo.mUserImge is not recycled here; only this field is
		// dropped.
		mCreaterImgBit = null;
		if(mQuestionImgList != null){
			mQuestionImgList.clear();
		}
		if(mAnswerList != null && mAnswerList.size() > 0){
			if(Build.VERSION.SDK_INT > 20){
				for(AnswerItemInfo item : mAnswerList){
					if(item.mAnswerUserImge != null){
						item.mAnswerUserImge.recycle();
					}
				}
			}
			mAnswerList.clear();
		}
		mImgBitList = null;
		mExtrasQuestion = null;
		if(mImgFileList != null){
			mImgFileList.clear();
		}
		mContext.setTransactionFragment(QuestionAndAnswerFragment.class);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()){
			case R.id.question_img_list_view:
				// The bounds check matters because the grid shows a cell for every URL while files
				// arrive one by one; a cell whose picture has not downloaded yet does nothing.
				if(mImgFileList != null && position < mImgFileList.size()){
					File file = mImgFileList.get(position);
					Intent intent = new Intent(mContext, PictureAlertActivity.class);
					intent.putExtra("image_path", file.getPath());
					mContext.startActivity(intent);
				}
				break;
			case R.id.answer_list_view:
				AnswerListAdapter adapter = (AnswerListAdapter) parent.getAdapter();
				AnswerItemInfo item = adapter.getAnswerItemInfo(position);
				// Opens the chat for the tapped answer, passing the answer and its question.
				ChatFragment fragment = (ChatFragment) mContext.mFragmentMapManager.getFragment(ChatFragment.class);
				fragment.setConversation(item, mItemInfo);
				mContext.setTransactionFragment(fragment);
				break;
		}
	}
	

	/**
	 * Shows one grid cell per question picture URL, drawing the bitmap at the same index once it
	 * exists and a progress bar until then.
	 */
	class ImageListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private ArrayList<String> mImgList;
		private ArrayList<Bitmap> mBitList;
		
		public ImageListAdapter()
		{
		}
		
		public void setList(ArrayList<String> lis){
			// clone makes a shallow copy, so clearing the caller's list later does not change the
			// cell count.
			mImgList = (ArrayList<String>) lis.clone();
		}
		
		public void setBitmapList(ArrayList<Bitmap> lis){
			// Keeps the caller's list itself, so pictures added to mImgBitList appear on the next
			// notifyDataSetChanged.
			mBitList = lis;
		}
		
		@Override
		public int getCount() {
			return mImgList == null? 0:mImgList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(R.layout.question_imge_listitem, null);
				holder.mImge = (ImageView)convertView.findViewById(R.id.img);
				holder.mBar = (ProgressBar)convertView.findViewById(R.id.refresh_progress);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// Recycled cells keep their old state, so the bar is reset to visible on each bind and
			// hidden only when a bitmap exists for this position.
			holder.mBar.setVisibility(View.VISIBLE);
			if(mBitList != null && position < mBitList.size()){
				holder.mImge.setImageBitmap(mBitList.get(position));
				holder.mBar.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder{
			public ImageView mImge;
			public ProgressBar mBar;
		}
	}
	

	/**
	 * Lists the question's follow-up messages; it holds the question's own mAddQuestion list
	 * rather than a copy.
	 */
	class AddQuestionAdapter extends BaseAdapter{

		private ArrayList<String> mMessages;
		
		public void setMessages(ArrayList<String> lis){
			mMessages = lis;
		}
		
		@Override
		public int getCount() {
			return mMessages == null ? 0:mMessages.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int postion, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.add_question_item, null);
				viewHolder.mTitle = (TextView)convertView.findViewById(R.id.title);
				viewHolder.mMessage = (TextView)convertView.findViewById(R.id.message);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Only the first row shows the title, so it reads as one heading above all follow-ups.
			if(postion == 0)
				viewHolder.mTitle.setVisibility(View.VISIBLE);
			else viewHolder.mTitle.setVisibility(View.GONE);
			viewHolder.mMessage.setText(mMessages.get(postion));
			return convertView;
		}
		
		class ViewHolder{
			public TextView mTitle;
			public TextView mMessage;
		}
	}
	
}
