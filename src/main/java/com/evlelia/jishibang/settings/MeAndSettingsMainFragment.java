/*
 * Shows the "me and settings" screen: the user's avatar, name, message count and certification
 * state, plus rows that open other fragments. On each resume, updataUserInfo refreshes the shared
 * UserInfo singleton from the server when logged in, and always ends by posting UPDATA_VIEW, so
 * init redraws the views. The avatar is fetched asynchronously: the download callback stores
 * mBitmap and posts SHOW_USER_IMG. Both messages go through mHandler, so view updates run on the
 * looper of the thread that created the fragment. onStartView sets up the host activity's bars and
 * draws the first state.
 */
package com.evlelia.jishibang.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.RegisterOrLoginActivity;
import com.evlelia.jishibang.attention.AttentionCarFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.CircleImageView;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.OnImageDownFilsh;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.SelectCarLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MeAndSettingsMainFragment extends BackHandledFragment{
	
	private MechanicalEngineerHelperActivity mContext;
	private View mView;
	
	private CircleImageView userimg;
	private LinearLayout mEditCarlayout;
	private TextView mUserName;
	
	private RelativeLayout mCollectionlayout;
	private RelativeLayout mAnswerlayout;
	private RelativeLayout mMessagelayout;
	private RelativeLayout mCertificationlayout;
	
	private static final int SHOW_USER_IMG = 0;
	private static final int UPDATA_VIEW = 1;
	
	private Bitmap mBitmap;
	

	/**
	 * The refresh starts before super.onResume; its result reaches the views only later, through
	 * mHandler.
	 */
	@Override
	public void onResume() {
		updataUserInfo();
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.me_setting_fragment, container, false);
		// The cast ties this fragment to MechanicalEngineerHelperActivity; any other host activity
		// would throw ClassCastException here.
		mContext = (MechanicalEngineerHelperActivity) getActivity();
		return mView;
	}

	@Override
	protected void onStartView() {
		setupActionBar();
		initBottomRadioGroup();
		init(mView);
		super.onStartView();
	}

	private void setupActionBar() {
		// 1007 and 1014 are mode codes read by the host activity.
		mContext.setActionBarStyle(1007);
	}
	
	private void initBottomRadioGroup() {
		mContext.setBottomRadioGroupVisible(this,true);
		mContext.setTopRadioGroupModen(1014);
	}
	
	public void clearBitmap(){
		mBitmap = null;
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread creating the fragment, so messages
	 * sent from network or download callbacks are handled there.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_USER_IMG:
				if(mBitmap != null){
				}
				// Sets the bitmap even when the download returned null, which clears the image.
				userimg.setImageBitmap(mBitmap);
				break;
			case UPDATA_VIEW:
				// Re-reads login state and UserInfo and redraws every view.
				init(mView);
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void init(View view) {
		int visibility;
		// Login state is read once, so all visibility choices below use the same value.
		boolean loggedIn = Utils.getUserLogInStatus(mContext);
		final UserInfo user = UserInfo.getInstance(mContext);
		
		mEditCarlayout = (LinearLayout) view.findViewById(R.id.setting_edit_car_layout);
		mCollectionlayout = (RelativeLayout) view.findViewById(R.id.setting_collection_layout);
		mAnswerlayout = (RelativeLayout) view.findViewById(R.id.setting_answer_layout);
		mMessagelayout = (RelativeLayout) view.findViewById(R.id.setting_message_layout);
		mCertificationlayout = (RelativeLayout) view.findViewById(R.id.setting_certification_layout);
		
		mUserName = (TextView) view.findViewById(R.id.setting_user_name);
		userimg = (CircleImageView) view.findViewById(R.id.setting_user_img);
		
		if(loggedIn){
			// A logged-in user without an image URL gets the same placeholder as a logged-out
			// user.
			if(user.imageUrl != null){
				initUserHead(user.imageUrl);
			}else{
				userimg.setImageResource(R.drawable.me_unlogin_normal);
			}
		}else{
			userimg.setImageResource(R.drawable.me_unlogin_normal);
		}
		// This text is overwritten a few lines later, so the logged-out label comes from
		// welcome_login_and_registered.
		mUserName.setText(loggedIn?user.userName:mContext.getString(R.string.fragment_settings_loginorregistered));

		visibility = loggedIn?View.VISIBLE:View.GONE;
		mEditCarlayout.setVisibility(visibility);
		
		visibility = loggedIn?View.VISIBLE:View.GONE;
		mCollectionlayout.setVisibility(visibility);
		
		// The answers row is hidden whether or not the user is logged in.
		visibility = View.GONE;
		mAnswerlayout.setVisibility(visibility);
		
		visibility = loggedIn?View.VISIBLE:View.GONE;
		mMessagelayout.setVisibility(visibility);
		
		visibility = loggedIn?View.VISIBLE:View.GONE;
		mCertificationlayout.setVisibility(visibility);
		
		mUserName.setText(loggedIn?user.userName:mContext.getResources().getString(R.string.welcome_login_and_registered));
		
		TextView mMessageCount = (TextView) view.findViewById(R.id.setting_message_num_text);
		
		if(loggedIn){
			// messageCount is a string parsed as an integer; zero or negative hides the badge
			// instead of showing "0".
			if(Integer.valueOf(user.messageCount)>0){
				mMessageCount.setText(user.messageCount);
			}else{
				mMessageCount.setVisibility(View.GONE);
			}
		}else{
			mMessageCount.setVisibility(View.GONE);
		}
		
		setUserCertification(view, user);
	}
	
	private void updataUserInfo() {
		// When logged out there is nothing to fetch, but the view is still redrawn so it shows the
		// logged-out state.
		if(!Utils.getUserLogInStatus(mContext)){
			mHandler.sendEmptyMessage(UPDATA_VIEW);
			return;
		}
		final UserInfo user = UserInfo.getInstance(mContext);
		Map<String, String> pamMap = new HashMap<String, String>();
		pamMap.put("method", "jsb.api.getSimpleUserInfo");
		pamMap.put("userId", user.userId);
		
		@SuppressWarnings("deprecation")
		AsyncHttpResponseHandler responseHandler =  new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String json = new String(responseBody);
				// The fields are updated only when allowClient accepts the body; otherwise
				// UserInfo keeps its old values.
				if(HttpUtils.allowClient(responseBody)){
					try {
						JSONObject userInfojson = new JSONObject(json).getJSONObject("userInfo");
						
						user.imageUrl = userInfojson.getString("imageUrl");
						user.userName = userInfojson.getString("userName");
						
						String certification = userInfojson.getString("certification");
						user.certification = certification;
						
						// Updates the shared singleton, so init (triggered by onFinish) sees the
						// new name, image URL and certification.
						user.upDataUserInfo();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if(Utils.DEBUG){
					error.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				//更新头像
				mHandler.sendEmptyMessage(UPDATA_VIEW);
				super.onFinish();
			}
		};
		HttpUtils.asyncHttpClientPost(pamMap, responseHandler);
	}
	
	private void initUserHead(String imageUrl){
		HttpUtils.getImageBitmapFromeOSS(mContext,
				R.dimen.settings_user_image_width, imageUrl,
				new OnImageDownFilsh() {
					@Override
					public void done(int pos, File file, Bitmap bitmap,
							Exception err) {
						// The callback may run off the main thread, so the view is not touched
						// here; the bitmap is handed over through mHandler.
						mBitmap = bitmap;
						mHandler.sendEmptyMessage(SHOW_USER_IMG);
					}
					
					@Override
					public void allDone(Exception err) {}
				});
	}
	
	private void setUserCertification(View view,UserInfo user) {
		ImageView mImageView = (ImageView) view.findViewById(R.id.setting_certifaction_iv);
		TextView mTextView = (TextView) view.findViewById(R.id.setting_certification_text);
		
		// Logged-out users get no certification text or icon change at all.
		if(Utils.getUserLogInStatus(mContext)){
			int certi = -1;
			if(!TextUtils.isEmpty(user.certification)){
				// An empty value maps to -1 and so to the "not certified" branch; for example, "1"
				// shows the certified text.
				certi = Integer.valueOf(user.certification);
			}
			switch (certi) {
			//认证中
			case 0:
				mTextView.setText(getResources().getString(R.string.fragment_settings_certification_doing));
				mImageView.setBackgroundResource(R.drawable.approve_less);
				break;
			//认证完成
			case 1:
				mTextView.setText(getResources().getString(R.string.fragment_settings_certification_yes));
				mImageView.setBackgroundResource(R.drawable.check);
				// Once certified, the row's click listener is removed.
				mCertificationlayout.setOnClickListener(null);
				break;
			//未参与认证
			default:
				mTextView.setText(getResources().getString(R.string.fragment_settings_certification_no));
				mImageView.setBackgroundResource(R.drawable.approve_less);
				break;
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_user_layout://顶部
			// The top area goes to login when logged out, and to profile editing when logged in.
			if(!Utils.getUserLogInStatus(mContext)){
				gotoRegisterOrLogin();
			}else{
				mContext.setTransactionFragment(UserMessageSettingFragment.class);
			}
			break;
		case R.id.setting_edit_btn://编辑
			mContext.setTransactionFragment(UserMessageSettingFragment.class);
			break;
		case R.id.setting_car_btn://车辆选择
			mContext.setTransactionFragment(AttentionCarFragment.class);
			//选择控件置位
			SelectCarLayout.getInstance(mContext).setLayoutReset();
			break;
		case R.id.setting_collection_layout://我的收藏
			// A return value of 0 from checkNetworkInfo is treated as no network, and the tap is
			// then ignored.
			if(HttpUtils.checkNetworkInfo(mContext) != 0){
				//缓存当前fragment，供返回使用
				mContext.mBackFragment = this;
				mContext.setTransactionFragment(MyUploadFragment.class);
			}
			break;
		case R.id.setting_answer_layout://我的问答
			Utils.toast(mContext,"进入我的问答");
			break;
		case R.id.setting_message_layout://我的消息
			if(HttpUtils.checkNetworkInfo(mContext) != 0){
				mContext.setTransactionFragment(UserMessageFragment.class);
			}
			break;
		case R.id.setting_certification_layout://申请认证
			// The shared instance comes from the activity's fragment manager and is told which
			// fragment opened it before it is shown.
			ToCertificationUserFragment fragment = (ToCertificationUserFragment) mContext.mFragmentMapManager.getFragment(ToCertificationUserFragment.class);
			fragment.setCurrentFragment(this);
			mContext.setTransactionFragment(fragment);
			break;
		case R.id.setting_about_layout://关于
			mContext.setTransactionFragment(SettingAboutFragment.class);
			break;
		case R.id.setting_feedback_layout://反馈
			mContext.setTransactionFragment(UserFeedBackFragment.class);
			break;
		case R.id.setting_setting_layout:
			mContext.setTransactionFragment(SystemSettingFragment.class);
			break;
		default:
			break;
		}
	}
	
	
	private void gotoRegisterOrLogin() {
		Intent intent = new Intent();
		intent.setClass(mContext, RegisterOrLoginActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onBackPressed() {
		// Only the visible fragment consumes Back, by switching to the home fragment; otherwise
		// Back passes on.
		if(isVisible()){
			mContext.setTopRadioGroupModen(1014);
			mContext.setHomeFragment();
			return true;
		}
		return false;
	}
	/**
	 * 加载本地图片
	 */
	private Bitmap getLoacalBitmap(String url) {
		// Decodes the file at the given path; returns null if the file does not exist or cannot be
		// decoded.
		Bitmap bitmap = null;
        try {
             FileInputStream fis = new FileInputStream(url);
             bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
             e.printStackTrace();  
        }  
        return bitmap;  
   }   
	
	
}
