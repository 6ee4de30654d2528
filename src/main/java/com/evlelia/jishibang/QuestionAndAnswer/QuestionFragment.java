/*
 * Builds a screen where the user writes a question, attaches up to nine pictures and submits
 * either a new question or, when a question id is set, a follow-up to that question. Chosen
 * pictures are decoded on one background thread, scaled down, turned upright and cut square before
 * the grid shows them. A submit runs in stages: the commit button checks the text and brand, then
 * after a short delay the user's points are fetched and compared with the reward. Next the
 * pictures are uploaded to OSS with their progress summed into a dialog, and the question is
 * posted once that sum reaches the measured total. The main-thread handler carries grid refreshes,
 * progress updates and upload results, while mStart limits each submission to one post.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.BackHandledFragment.OnSimpleUserInfoCallBack;
import com.evlelia.jishibang.utils.CarInfo;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;
import com.evlelia.jishibang.widget.GlobalDialog.Maker;
import com.evlelia.jishibang.widget.UpLoadProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class QuestionFragment extends BackHandledFragment implements 
	OnItemClickListener,OnClickListener, TextWatcher, OnSimpleUserInfoCallBack{
	/**
	 * Pictures allowed per question; once the path list holds this many, the add cell only shows a
	 * toast.
	 */
	private static final int MAX_ADD_IMGE = 9;
	private MechanicalEngineerHelperActivity mContext;
	private GridView mImgGrid;
	private View mView;
	/**
	 * Local paths of the chosen pictures in add order; cell i of the grid shows path i, and the
	 * add cell follows the last one. Only initList creates this list, so it stays null until that
	 * delayed task runs.
	 */
	private ArrayList<String> mImgPathList;
	/**
	 * Decoded square previews, created on the decode thread on first use; each one is recycled
	 * when its picture is deleted or the draft is discarded or posted.
	 */
	private ArrayList<Bitmap> mBitmapList;
	/**
	 * Addresses returned by HttpUtils.uploadFile, at most one entry per address, joined with
	 * commas into the imageUrls parameter of the post.
	 */
	private ArrayList<String> mImgUrlList;
	private GridImagAdapter mAdapter;
	private AutoTextAdapter mAutoTextAdapter;
	private String mQuestionMessage;
	private String mCount;
	private String mIntegral = "0";
	private EditText mMessageEdit;
	private EditText mCountEdit;
	private MultiAutoCompleteTextView mCarTypeEdit;
	/**
	 * Maps each picture path to the picture_moden code it arrived with, which is passed on to
	 * uploadFile; setNewBundle also uses its keys to refuse duplicates.
	 */
	private Map<String, Integer> mModenMap;
    private TextView mIntegralView;
	private Intent mIntent;
	private String mInputText,mCarType;
	private UpLoadProgressDialog mUpLoadProgressDialog;
	private LinearLayout mTagLayout,mCountLayout;
	/**
	 * Byte counts for the upload dialog: the total is measured before the upload starts, and the
	 * current value is the sum of the per-picture progress slots.
	 */
	private long mTotalsize,mCurrentsize;
	/**
	 * Pictures uploaded so far and pictures measured by getAllFilesize; the dialog title shows the
	 * done and remaining counts.
	 */
	private int mUpItem, mUpItemNum;
	/**
	 * When this is non-null and non-empty, the screen posts a follow-up to this question, hides
	 * the brand and reward rows and skips the brand check.
	 */
	private String mObjectId = null;
	/**
	 * Set by the first post of a submission; cleared only by onResume and submitFailed.
	 */
	private boolean mStart = false;
	// 图片逐张解码：one thread decodes the pictures in the order they were added
	private final ExecutorService mImageReader = Executors.newSingleThreadExecutor();
	
	/**
	 * Handler message codes: progress refresh, upload finished or failed (arg1 is 1 on failure),
	 * and grid refresh.
	 */
	private static final int DIALOG_UPDATA = 2;
	private static final int DIALOG_DISMISS = 3;
	private final int UPDATA_LIST_IMG_MSG = 0;
	public QuestionFragment() {
		super();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * Each edit of the brand field sets the same suggestion adapter on it again.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		mCarTypeEdit.setAdapter(mAutoTextAdapter);
	}
	
	/**
	 * Receives the points lookup started by checkCount. An empty reward counts as 0 and skips the
	 * check. With a reward of 30 and 20 points, 20 - 30 < 0, so a notice appears and the commit
	 * button is wired again; otherwise the upload starts. Integer.valueOf throws if the reward is
	 * not a whole number.
	 */
	@Override
	public void onResultUser(SimpleUserInfo user) {
		int count = 0;
		if(mCount != null && mCount.length() > 0){
			count = Integer.valueOf(mCount);
		}
		if(count != 0 && user.integral - count < 0){
			mContext.setActionBarMessageListener(this);
			Maker maker = new Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
			maker.setEnterText("知道了");
			maker.setRemindMessage("现有积分不足哦，亲！");
			maker.setEnterListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
				}		
			});
			
			maker.show();	
		}else{
			Log.e("","dai = >onResultUser - UpLoadFiletoOSS");
			this.UpLoadFiletoOSS();
		}
	}

	/**
	 * Follow-up mode hides the brand and reward rows. The point total is fetched through
	 * getSimpleUserInfo, shown and saved to UserInfo. mStart is reset here so the next submit is
	 * allowed to post.
	 */
	@Override
	public void onResume() {
		if(mObjectId != null && mObjectId.length() > 0){
			mTagLayout.setVisibility(View.GONE);
			mCountLayout.setVisibility(View.GONE);			
		}else{
			mTagLayout.setVisibility(View.VISIBLE);
			mCountLayout.setVisibility(View.VISIBLE);	
		}
		
		getSimpleUserInfo(new OnSimpleUserInfoCallBack(){

			@Override
			public void onResultUser(SimpleUserInfo user) {
				UserInfo userInfo = UserInfo.getInstance(mContext);
				mIntegral = user.integral + "";
				userInfo.integral =  mIntegral;
				mIntegralView.setText(mContext.getString(R.string.fragment_question_reward_count_now, mIntegral));
				userInfo.upDataUserInfo();		
			}	
		});
		mStart = false;
		super.onResume();
	}
	
	
	/**
	 * Puts the screen into follow-up mode for the given question; onResume applies the layout
	 * change.
	 */
	public void setObjectId(String id){
		this.mObjectId = id;
	}
	/**
	 * Inflates the form and wires the brand field. Suggestions start after one typed character,
	 * and the comma tokenizer lets several brands be typed, with each comma-separated part
	 * filtered on its own. The cached point total is shown at once and refreshed in onResume.
	 * mInitList builds the picture lists 300 ms later, so code that reads them must not run before
	 * that.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.add_question_fragment,
				container, false);
			mContext = (MechanicalEngineerHelperActivity) getActivity();
		mImgGrid = (GridView) mView.findViewById(R.id.img_grid);
		mMessageEdit = (EditText) mView.findViewById(R.id.question_messgae);
		mCountEdit = (EditText) mView.findViewById(R.id.count_edit);
        mIntegralView = (TextView) mView.findViewById(R.id.integral_text);
		mCarTypeEdit = (MultiAutoCompleteTextView) mView
				.findViewById(R.id.cartype_edit);
		mAutoTextAdapter = new AutoTextAdapter();
		mCarTypeEdit.setAdapter(mAutoTextAdapter);
		mCarTypeEdit.setThreshold(1);
		mCarTypeEdit.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		mCarTypeEdit.addTextChangedListener(this);
		mCarTypeEdit.setDropDownBackgroundResource(R.drawable.question_tag_edit_back);
		mTagLayout = (LinearLayout) mView.findViewById(R.id.tag_edit_layout);
		mCountLayout = (LinearLayout) mView.findViewById(R.id.count_layout);
		UserInfo userInfo = UserInfo.getInstance(mContext);
		mIntegral = userInfo.integral;
		mIntegralView.setText(mContext.getString(R.string.fragment_question_reward_count_now, mIntegral));
		setupActionBar();
		initBottomRadioGroup();
		mHandler.postDelayed(mInitList, 300);
		return mView;
	}

	/**
	 * Creates the empty picture list, map and address list, and binds the grid to an adapter that
	 * shows only the add cell.
	 */
	private void initList() {
		mAdapter = new GridImagAdapter();
		mImgPathList = new ArrayList<String>();
		mModenMap = new HashMap<String, Integer>();
		mImgUrlList = new ArrayList<String>();
		mAdapter.setList(mImgPathList);
		mImgGrid.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		mImgGrid.setOnItemClickListener(this);
	}
	/**
	 * Points the activity's action bar at this screen; its message button becomes the commit
	 * button that onClick handles.
	 */
	private void setupActionBar() {
		mContext.setActionBarStyle(1006);
		mContext.setActionBarCustomTitle(R.string.question_and_answer);
		mContext.setActionBarMessageText(R.string.fragment_settings_commit);
		mContext.setActionBarMessageListener(this);
	}

	private void initBottomRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false);
		mContext
				.setTopRadioGroupModen(1014);
	}

	/**
	 * Discards the draft: bitmaps are recycled, paths and texts are cleared, follow-up mode is
	 * left and the question list is shown again. Returning true marks the back press as handled.
	 */
	@Override
	public boolean onBackPressed() {
		if(mBitmapList != null && !mBitmapList.isEmpty()){
			for(Bitmap bit : mBitmapList){
				bit.recycle();
			}
			mBitmapList.clear();
		}
		if(mImgPathList != null && !mImgPathList.isEmpty()){
			mImgPathList.clear();
		}
		mMessageEdit.setText("");
		mCountEdit.setText("");
		mObjectId = null;
		mContext.setTransactionFragment(QuestionAndAnswerFragment.class);
		return true;
	}

	/**
	 * A click on the cell whose index equals the path count adds a picture; a click on any other
	 * cell offers to delete that picture.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,	long id) {
		if (position == mImgPathList.size()) {
			if (mImgPathList.size() < MAX_ADD_IMGE) {
				final GlobalDialog.Maker maker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_GOTO_CAMER);
				maker.setCameraUploadListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The camera writes its photo to a new file from createPicturePath, under
						// request code 1020. Because the activity receives the result,
						// setmCurrentFragment is called before the camera is launched.
						mIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						mIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(mContext.createPicturePath()));
						maker.dismiss();
						mContext.setmCurrentFragment(QuestionFragment.class.getName());
						mContext.startActivityForResult(mIntent,
								1020);
					}
				});
				
				maker.setLocalUploadListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						// Picks from the image store through a chooser under request code 1021,
						// which is also the picture_moden default in setNewBundle.
						mIntent = new Intent();
						mIntent.setData(Uri
								.parse("content://media/internal/images/media"));
						mIntent.setAction(Intent.ACTION_PICK);
						maker.dismiss();
						mContext.setmCurrentFragment(QuestionFragment.class.getName());
						mContext.startActivityForResult(Intent.createChooser(mIntent,
								"Select Picture"),
								1021);
					}});
				maker.show();
			}else if(mImgPathList.size() == MAX_ADD_IMGE){
				Toast.makeText(mContext, "最多只能添加九张图片",Toast.LENGTH_SHORT).show();
			}
		}else if(position < mBitmapList.size() && position < mImgPathList.size()){
			final GlobalDialog.Maker maker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_AWAIT_AUDIT);
			maker.setEnterText("确定");
			maker.setCancelText("取消");
			maker.setRemindMessage("确定删除这张图片？");
			maker.setDialogImageBitmap(mBitmapList.get(position));
			maker.setEnterListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// The map entry is removed first, while the path at this position can still be
					// read. The bitmap is recycled before its list drops it, so both lists shrink
					// by one at the same index.
					mModenMap.remove(mImgPathList.get(position));
					mImgPathList.remove(position);
					mBitmapList.get(position).recycle();
					mBitmapList.remove(position);
					mHandler.sendEmptyMessage(UPDATA_LIST_IMG_MSG);
				}});
			maker.setCancelListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
				}});
			maker.show();
		}
	}

	/**
	 * Commit button: it needs a non-empty message and, for a new question, a brand that
	 * CarInfo.includeCarBrand accepts. When the checks pass, checkCount is scheduled for 200 ms
	 * later; any pending run is removed first, so quick repeated taps run it only once.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_bar_msgbtn:
				mQuestionMessage = mMessageEdit.getText().toString();
				mCount = mCountEdit.getText().toString();
				mCarType = mCarTypeEdit.getText().toString();
				if(mQuestionMessage != null && mQuestionMessage.length() >= 1){
					if(mObjectId == null){
						CarInfo car = CarInfo.getInstance(mContext);
						if(mCarType == null || mCarType.length() < 1 || !car.includeCarBrand(mCarType)){
							Maker maker = new Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
							maker.setEnterText("知道了");
							maker.setRemindMessage("请填写正确的品牌信息！");
							maker.setEnterListener(new OnClickListener(){
	
								@Override
								public void onClick(View v) {							
								}		
							});
							
							maker.show();				
							return;
						}
					}				
					mHandler.removeCallbacks(checkCount);
					mHandler.postDelayed(checkCount, 200);					
				}else{
					Maker maker = new Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
					maker.setEnterText("知道了");
					maker.setRemindMessage("请填写问题内容！");
					maker.setEnterListener(new OnClickListener(){

						@Override
						public void onClick(View v) {							
						}		
					});
					
					maker.show();				
				}
				
				
				break;

			default:
				break;
		}
	}

	Runnable checkCount = new Runnable() {
		
		@Override
		public void run() {
			checkCount();
		}
	};
	
	/**
	 * Unwires the commit button until the points result arrives, so no second submit can start in
	 * the meantime; the low-points notice or submitFailed wires it again.
	 */
	private void checkCount(){
		Log.e("","dai = >checkCount");
		mContext.setActionBarMessageListener(null);
		getSimpleUserInfo(this);
	}
	
	// 提交失败：the user is told and the commit button works again. The next submit uploads the
	// pictures again, so their old addresses are dropped.
	private void submitFailed() {
		Toast.makeText(mContext, "提交失败！", Toast.LENGTH_SHORT).show();
		mImgUrlList.clear();
		mStart = false;
		mContext.setActionBarMessageListener(this);
	}
	
	/**
	 * Posts the collected text and picture addresses. With a question id it calls
	 * additionalQuestion; otherwise addQuestiontoLenCoud submits a new question.
	 */
	private void updataQuestionInfo() {
		// Only the first call after onResume or a failed submit gets past this guard. Later calls
		// return, so one submission is posted at most once.
		if(!mStart){
			mStart = true;
		}else{
			return;
		}
		if(mObjectId != null && mObjectId.length() >= 1){
			// The addresses are joined with commas and the trailing comma is cut, so ["a", "b"]
			// gives "a,b". With no pictures the parameter is left out.
			String imageUrls = "";
			if (mImgUrlList != null && !mImgUrlList.isEmpty()) {
				for (String url : mImgUrlList) {
					imageUrls += url + ",";
				}
				imageUrls = imageUrls.substring(0, imageUrls.length() - 1);
			}
			UserInfo userinfo = UserInfo.getInstance(mContext);
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "jsb.api.additionalQuestion");
			paramMap.put("sessionKey", userinfo.token);
			paramMap.put("description", mQuestionMessage);
			paramMap.put("questionId", mObjectId);
			if (imageUrls != null && imageUrls.length() > 0) {
				paramMap.put("imageUrls",imageUrls);
			}
			
			final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// HttpUtils.allowClient judges from the body whether the server accepted the
					// post. Only then is the draft cleared and the question list told to refresh
					// before it is shown.
					if (HttpUtils.allowClient(responseBody)) {
						if (mBitmapList != null && !mBitmapList.isEmpty()) {
							Bitmap bit = null;
							for (int i = 0; i < mBitmapList.size(); ++i) {
								bit = mBitmapList.get(i);
								bit.recycle();
							}
							mBitmapList.clear();
						}
						if (mImgPathList != null && !mImgPathList.isEmpty()) {
							mImgPathList.clear();
						}	
						mModenMap.clear();
						mMessageEdit.setText("");
						mCountEdit.setText("");
						mCarTypeEdit.setText("");
						mObjectId = null;
						final QuestionAndAnswerFragment fragment = (QuestionAndAnswerFragment) mContext.mFragmentMapManager.getFragment(QuestionAndAnswerFragment.class);
						fragment.setUpdateList();
						mContext.setTransactionFragment(fragment);
					}else{
						submitFailed();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if(Utils.DEBUG){
						error.printStackTrace();
					}
					submitFailed();
				}
				// The progress dialog is closed whether the post worked or not.
				@Override
				public void onFinish() {
					if (mUpLoadProgressDialog != null
							&& mUpLoadProgressDialog.isShowing()) {
						mUpLoadProgressDialog.dismiss();
					}
					super.onFinish();
				}
			};
			HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
		}else{			
			addQuestiontoLenCoud();
		}
	}
	

	/**
	 * Submits a new question with its brand and reward, and fills the QuestionInfo that
	 * PushQuestionFragment shows next.
	 */
	private void addQuestiontoLenCoud() {
		UserInfo userinfo = UserInfo.getInstance(mContext);
		final QuestionInfo questionInfo = new QuestionInfo();
		questionInfo.message = this.mQuestionMessage;
		questionInfo.reward = this.mCount;
		String imageUrls = "";
		if(mImgUrlList != null && !mImgUrlList.isEmpty()){
			// questionInfo gets the same list object as mImgUrlList, not a copy, so clearing one
			// clears the other.
			questionInfo.imgList = mImgUrlList;
			for(String url:mImgUrlList){
				imageUrls += url + ",";
			}
			imageUrls = imageUrls.substring(0, imageUrls.length() - 1);
		}
		questionInfo.tag = mCarType;
		Map<String, String>  paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.submitQuestion");
		paramMap.put("sessionKey", userinfo.token);
		paramMap.put("description", mQuestionMessage);
		paramMap.put("brand", mCarType);
		// A reward makes the type "2" and is sent as given; an empty reward gives type "1" and
		// reward "0". A typed "0" is not empty, so it still gives type "2".
		paramMap.put("type", mCount!=null&&mCount.length()>=1?"2":"1");
		paramMap.put("reward", mCount!=null&&mCount.length()>=1?mCount:"0");
		if(imageUrls != null && imageUrls.length() > 0){
			paramMap.put("imageUrls", imageUrls); 
		}
		final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (HttpUtils.allowClient(responseBody)) {
					// The reward is taken off the cached points, so 50 points and a reward of 20
					// leave "30"; onResume later replaces this with the fetched value.
					if(mCount != null && mCount.length() > 0 && Integer.valueOf(mCount) != 0){
						UserInfo userInfo = UserInfo.getInstance(mContext);
						userInfo.integral = (Integer.valueOf(userInfo.integral) - Integer
								.valueOf(mCount)) + "";
						userInfo.upDataUserInfo();						
					}
					if (mBitmapList != null && !mBitmapList.isEmpty()) {
						Bitmap bit = null;
						for (int i = 0; i < mBitmapList.size(); ++i) {
							bit = mBitmapList.get(i);
							bit.recycle();
						}
						mBitmapList.clear();
					}
					if (mImgPathList != null && !mImgPathList.isEmpty()) {
						mImgPathList.clear();
					}
					mModenMap.clear();
					mMessageEdit.setText("");
					mCountEdit.setText("");
					mCarTypeEdit.setText("");
					mObjectId = null;
					if (mUpLoadProgressDialog != null
							&& mUpLoadProgressDialog.isShowing()) {
						mUpLoadProgressDialog.dismiss();
					}
					PushQuestionFragment fragment = (PushQuestionFragment) mContext.mFragmentMapManager.getFragment(PushQuestionFragment.class);
					fragment.setQuestionMessage(questionInfo);
					mContext.setTransactionFragment(fragment);
				}else{
					submitFailed();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if(Utils.DEBUG){
					error.printStackTrace();
				}
				submitFailed();
			}

			@Override
			public void onFinish() {
				if (mUpLoadProgressDialog != null
						&& mUpLoadProgressDialog.isShowing()) {
					mUpLoadProgressDialog.dismiss();
				}
				super.onFinish();
			}
		};
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}

	/**
	 * Uses the looper of the thread that constructs the fragment, which is the main thread. The
	 * background decode and upload callbacks reach the grid, the dialog and the submit state only
	 * through its messages and posted runnables.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Gives the adapter a fresh copy of the paths with the add cell appended, plus the
				// shared bitmap list.
				case UPDATA_LIST_IMG_MSG:
					mAdapter.setList(mImgPathList);
					mAdapter.setBitmapList(mBitmapList);
					mAdapter.notifyDataSetChanged();
					break;
				case DIALOG_UPDATA:
					// For example, 1 uploaded out of 3 measured puts 1 and 2 into the title.
					String dialogtitle = getString(R.string.fragment_settings_certification_upload_dialog_title, mUpItem, mUpItemNum - mUpItem);
					mUpLoadProgressDialog.setTiteText(dialogtitle);
					mUpLoadProgressDialog.setCurrent(mCurrentsize, mTotalsize);
					break;
				// Failure (arg1 1) and success both arrive here. A failure closes the dialog and
				// ends the submit; the post goes ahead only while the dialog is still up and the
				// summed progress equals the measured total.
				case DIALOG_DISMISS:
					if(mUpLoadProgressDialog.isShowing()){
						if(msg.arg1 == 1){
							mUpLoadProgressDialog.dismiss();
							submitFailed();
						}else if(mCurrentsize == mTotalsize){
							updataQuestionInfo();
						}
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}};
		
	/**
	 * The adapter keeps its own copy of the paths, ending with an "end" marker that draws the
	 * add-picture cell. Every other cell shows the bitmap at the same index, or a placeholder
	 * image while that bitmap is still being decoded.
	 */
	class GridImagAdapter extends BaseAdapter {
		private ArrayList<String> mImgList;
		private ArrayList<Bitmap> mBitList;
		private LayoutInflater mInflater;
		
		public GridImagAdapter() {
		}

		public void setList(ArrayList<String> lis) {
			// Cloning keeps the marker out of mImgPathList; three paths give a count of four.
			mImgList = (ArrayList<String>) lis.clone();
			// trailing placeholder for the "add image" cell
			mImgList.add("end");
		}
		
		public void setBitmapList(ArrayList<Bitmap> lis){
			// Keeps a reference, not a copy, so bitmaps appended later show at the next redraw.
			mBitList = lis;
		}


		@Override
		public int getCount() {
			return mImgList.size();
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
			if(convertView == null){
				holder = new ViewHolder();
				mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(R.layout.question_addimg_item,
						null);
				holder.mImge = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Grid height follows the cell count: six or more cells (five pictures plus the add
			// cell) use 393 pixels, and fewer cells use 167.
			ViewGroup.LayoutParams params = mImgGrid.getLayoutParams();
			if(mImgList.size() >= 6){
				params.height = 393;
			}else{
				params.height = 167;
			}
			
			mImgGrid.setLayoutParams(params);	
			notifyDataSetChanged();
			if (mImgList.get(position).equals("end")) {
				holder.mImge
						.setImageResource(R.drawable.question_add_img);
				return convertView;
			}
				
			if (mBitList != null && position < mBitList.size()) {
				holder.mImge.setImageBitmap(mBitList.get(position));
			} else {
				holder.mImge
						.setImageResource(R.drawable.question_img);
			}
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		class ViewHolder{
			public ImageView mImge;
		}
	}

	/**
	 * Takes in a picture chosen by camera or gallery. A path that is already present is refused
	 * with a toast. Otherwise the path is appended, its picture_moden is stored (1021 if the
	 * bundle has none), the adapter gets the new list and decoding is queued.
	 */
	public void setNewBundle(Bundle bundle) {
		String path = bundle.getString("picture_path");
		if(!mImgPathList.contains(path) && !mModenMap.containsKey(path)){
			mImgPathList.add(path);
			mModenMap.put(path, bundle.getInt("picture_moden", 1021));
			mAdapter.setList(mImgPathList);
			readImageFormepath(path);
		}else{
			Toast.makeText(mContext, "该图片已添加！", Toast.LENGTH_SHORT).show();
		}	
	}
	
	/**
	 * Hides the keyboard and uploads each picture whose path does not already contain the OSS
	 * host; with no pictures, it posts right away. Each upload reports into its own UpLaodRunnable
	 * slot by index, and each success or failure sends DIALOG_DISMISS, where the handler decides
	 * whether to post.
	 */
	private void UpLoadFiletoOSS() {
		Utils.collapseSoftInputMethod(mContext);
		if (mImgPathList != null && !mImgPathList.isEmpty()) {		
			mUpLoadProgressDialog = new UpLoadProgressDialog(mContext);
			mUpLoadProgressDialog.show();
			int moden;
			String path;
			mUpItem = 0;		
			HttpUtils.getLock();
			// A measured total of zero closes the dialog at once.
			mTotalsize = getAllFilesize(mImgPathList);
			if(mTotalsize == 0){
				mUpLoadProgressDialog.dismiss();
			}
			UpLaodRunnable runnable = new UpLaodRunnable();
			for (int i = 0; i < mImgPathList.size(); ++i) {
				final int pos = i;
				path = mImgPathList.get(i);
				moden = mModenMap.get(path);
				if(!path.contains("oss-cn-beijing.aliyuncs.com")){
					File file = new File(path);			
					
					OSSProgressCallback<PutObjectRequest> proCallBack = new OSSProgressCallback<PutObjectRequest>() {
						@Override
						public void onProgress(PutObjectRequest request, long currentsize,
								long totalsize) {
							// pos is this picture's index, so its slot takes the latest byte
							// count; the sum itself is made on the main thread.
							runnable.setpos(pos, currentsize);
							mHandler.post(runnable);
						}
					};
					OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
	
						@Override
						public void onFailure(PutObjectRequest request,
								ClientException clientException, ServiceException serviceException) {
							mHandler.obtainMessage(DIALOG_DISMISS, 1, 0).sendToTarget();
						}
	
						@Override
						public void onSuccess(PutObjectRequest request,
								PutObjectResult result) {
							mUpItem++;
							mHandler.sendEmptyMessage(DIALOG_DISMISS);
						}
					};
					// The returned address is stored at once, before the upload finishes, and a
					// repeated address is not added twice.
					String Url = HttpUtils.uploadFile(mContext, file, moden, proCallBack, completedCallback);
					if(!mImgUrlList.contains(Url)){
						mImgUrlList.add(Url);
					}	
				}
			}
		}else{
			updataQuestionInfo();
		}
	}
	
	/**
	 * Sums the readable byte counts of the files and counts them into mUpItemNum: files of 100 KB
	 * and 200 KB give 300 KB and 2. A missing or unreadable file ends the loop, so the sum and the
	 * count cover only the files before it.
	 */
	private long getAllFilesize(List<String> lis){
		long allsize = 0;
		mUpItemNum = 0;
		FileInputStream fs = null;
		try {
			for(String path : lis){
				File f = new File(path);
				fs = new FileInputStream(f);
				allsize += fs.available();
				fs.close();
				mUpItemNum++;
			}
		} catch (FileNotFoundException e) {
			if(fs != null){
				try {
					fs.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		} catch (IOException e){
			if(fs != null){
				try {
					fs.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		}
		
		return allsize;
	}
	
	
	/**
	 * Queues one picture for decoding on mImageReader. A first pass reads only the bounds, then
	 * the file is opened again and decoded at a power-of-two sample size.
	 */
	private synchronized void readImageFormepath(final String path) {
		mImageReader.execute(new Runnable() {
			@Override
			public void run() {
				FileInputStream temp = null;
				if(mBitmapList == null){
					mBitmapList = new ArrayList<Bitmap>();
				}
				if (path != null) {
					File file = new File(path);
					if (file.exists()) {
						try {
							temp = new FileInputStream(file);
							BitmapFactory.Options options= new BitmapFactory.Options();
				            options.inJustDecodeBounds = true;
				            BitmapFactory.decodeStream(temp, null, options);
				            temp.close();
				            int reSize = 600;
				            int i = 0;
				            // Finds the smallest shift that brings both sides to 600 or less. A
				            // 4000x3000 picture needs i = 3 (500x375), so inSampleSize is 2^3 = 8.
				            while(((options.outWidth >> i) > reSize) || ((options.outHeight >> i) > reSize)){
				                i++;
				            }
				            // The bounds pass used up the first stream, so a new one is opened.
				            temp = new FileInputStream(file);
				            options.inSampleSize = (int) Math.pow(2.0D, i);
				            options.inJustDecodeBounds = false;
				            Bitmap newbit = BitmapFactory.decodeStream(temp, null, options);
				            Bitmap bitmap1 = rotate(newbit,readPictureDegree(path));
							// The bitmap is rotated upright from EXIF, cut to a centred square,
							// then appended to mBitmapList on the main thread, where the grid is
							// refreshed.
							final Bitmap bitmap = ImageCrop(bitmap1);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mBitmapList.add(bitmap);
									mHandler.sendEmptyMessage(UPDATA_LIST_IMG_MSG);
								}
							});
						} catch (IOException e) {
							// If reading fails, the stream is closed and no bitmap is added; a
							// file that does not exist is skipped in the same way.
							if(temp != null){
								try {
									temp.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							e.printStackTrace();
						} 
					}
				}
			}
		});
	}
	
	/**
	 * Cuts the largest centred square. An 800x600 bitmap gives a 600 square starting at x 100, y
	 * 0, and a 600x800 one starts at x 0, y 100. The source bitmap is not recycled.
	 */
	public static Bitmap ImageCrop(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int wh=w>h?h:w;// 裁切后所取的正方形区域边长

		int retX=w>h?(w-h)/2:0;//基于原图，取正方形左上角x坐标
		int retY=w>h?0:(h-w)/2;
		return Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);
	}
	
	/**
	 * Reads the EXIF orientation. Only the three rotation values give 90, 180 or 270; any other
	 * value, or a read error, gives 0.
	 */
	private int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	
    /**
     * Returns the bitmap turned by degrees and recycles the input when a new bitmap is made; a
     * null bitmap or 0 degrees comes back unchanged. createBitmap sizes the result to the turned
     * bounds, so 90 degrees on 400x300 gives 300x400. On OutOfMemoryError the unturned input is
     * returned.
     */
    public Bitmap rotate(Bitmap b, int degrees) {
        if ((degrees == 0) || (b == null)) {
            return b;
        }
        Matrix m = new Matrix();

        m.setRotate(degrees, (float) b.getWidth(),
                (float) b.getHeight());
        try {
            Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (b != b2) {
                b.recycle();
                b = b2;
            }
        } catch (OutOfMemoryError ex) {
        }
        return b;
    }
    
    /**
     * Suggestion list for the brand field. Its filter fills list from CarInfo.findLikeValue and
     * records the typed text in mInputText, which getView uses to colour the match.
     */
    class AutoTextAdapter implements ListAdapter, Filterable{
		ArrayList<String> list = new ArrayList<String>();
		AutoTextFilter mAutoTextFilter;
		public AutoTextAdapter() {
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {		
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.question_auto_text_item, null);
				holder.mText = (TextView) convertView.findViewById(R.id.text);
				holder.mDivider = (ImageView) convertView.findViewById(R.id.divider);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mDivider.setVisibility(View.VISIBLE);
			final String text = list.get(position);
			// Looks for the typed text in the suggestion, upper case first and then lower case.
			// Input "bm" in "BMW" matches "BM" from 0 to 2, and that part is painted red.
			int startpos = text.indexOf(mInputText.toUpperCase());
			if(startpos == -1){
				startpos = text.indexOf(mInputText.toLowerCase());
			}
			int endpos = startpos + mInputText.length();
			TextAppearanceSpan redTextAppearanceSpan = new TextAppearanceSpan(null, 1, 0, ColorStateList.valueOf(0xFFFF0000), null);
			SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text); 
			if(startpos != -1 && endpos != -1){
				spanBuilder.setSpan(redTextAppearanceSpan, startpos, endpos, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.mText.setText(spanBuilder);
			}
			// Rows report themselves disabled to the list, so this click handler makes the choice:
			// it hides the keyboard and replaces the whole field with the row text.
			convertView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Utils.collapseSoftInputMethod(mContext);
					mCarTypeEdit.setText(text);		
				}				
			});
			return convertView;
		}
		
		class ViewHolder{
			public TextView mText;
			public ImageView mDivider;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return (list == null || list.size() < 1) ? 1 : list.size();
		}

		@Override
		public boolean isEmpty() {
			return list.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public Filter getFilter() {
			if(mAutoTextFilter == null){
				mAutoTextFilter = new AutoTextFilter();
			}
			return mAutoTextFilter;
		}

		class AutoTextFilter extends Filter{

			/**
			 * Runs on the filter's worker thread. An empty constraint returns null, and
			 * publishResults then keeps the old list.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = null;
				if(constraint != null && constraint.length() > 0){					
					results = new FilterResults();
					mInputText = constraint.toString();
					
					CarInfo car = CarInfo.getInstance(mContext);
					ArrayList<String> found = car.findLikeValue(mInputText);

					results.values = found;
					results.count = found.size();					
				}	
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				if(constraint != null && constraint.length() >= 1){
					mInputText = constraint.toString();
				}
				// The list is swapped here, on the main thread that the dropdown reads it on.
				if(results != null){
					list = (ArrayList<String>) results.values;
				}
			}		
		}
    }
	
	private Runnable mInitList = new  Runnable(){

		@Override
		public void run() {
			initList();
		}	
	};
	
	/**
	 * Holds one progress slot per picture path, each starting at 0. setpos and run lock the same
	 * object, so a sum never reads a slot while it is being replaced; slots of 50, 120 and 0 give
	 * mCurrentsize 170.
	 */
	private class UpLaodRunnable implements Runnable{
		List<Long> allsize = new ArrayList<Long>(mImgPathList.size());
		public UpLaodRunnable() {
			for(String s : mImgPathList){
				allsize.add(Long.valueOf(0L));
			}
		}

		/**
		 * Replaces the slot at pos by removing it and inserting the new value, which leaves every
		 * other index where it was.
		 */
		public void setpos(int pos, long currentsize){
			synchronized (this) {
				if(allsize.get(pos) != null){
					allsize.remove(pos);
				}
				allsize.add(pos, Long.valueOf(currentsize));
			}
		}
		
		@Override
		public void run() {
			synchronized (this) {
				mCurrentsize = 0;
				for(long c : allsize){
					mCurrentsize += c;
				}
				mHandler.sendEmptyMessage(DIALOG_UPDATA);
			}
		}
	}
}
