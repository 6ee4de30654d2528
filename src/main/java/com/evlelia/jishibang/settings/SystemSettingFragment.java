/*
 * A settings screen backed by shared preferences. On creation it reads the stored text size label
 * and wifi flag, shows the password-change row and logout button only while a user is logged in,
 * and sets the action bar and bottom radio group. onClick dispatches by view id to pick a text
 * size, toggle the wifi flag, open the password screen, clear the cache or log out. The text size
 * choice goes through a dialog held in a field: gotoTextSizeSetting creates and shows it, and the
 * size branches of onClick store the choice and dismiss it, so that dialog must be shown first.
 */
package com.evlelia.jishibang.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class SystemSettingFragment extends Fragment {
	private Context mContext;
	private MechanicalEngineerHelperActivity mActivity;
	private TextView mTextView;
	private AlertDialog dialog;
	private ImageButton mImageButton;
	private boolean wifi_state;
	
	@Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.user_system_setting_fragment, container, false);
		mContext = getActivity();
		mActivity = (MechanicalEngineerHelperActivity) getActivity();
		
		setupActionBar();
		initBottomRadioGroup();
		initView(view);
		return view;
	}
	
	private void initTextSize(View view) {
		ImageView mImageViewBig = (ImageView) view.findViewById(R.id.textsize_big_iv);
		ImageView mImageViewNormal = (ImageView) view.findViewById(R.id.textsize_normal_iv);
		ImageView mImageViewSmall = (ImageView) view.findViewById(R.id.textsize_small_iv);
		
		// The stored label is compared with the three literal size strings. An unset or different
		// value matches none of them, and all three marks keep their layout visibility.
		String textSize = Utils.getStringSharedPreferences(mContext, "text_size");
		if("大".equals(textSize)){
			mImageViewBig.setVisibility(View.VISIBLE);
			mImageViewNormal.setVisibility(View.INVISIBLE);
			mImageViewSmall.setVisibility(View.INVISIBLE);
		}else if("中".equals(textSize)){
			mImageViewBig.setVisibility(View.INVISIBLE);
			mImageViewNormal.setVisibility(View.VISIBLE);
			mImageViewSmall.setVisibility(View.INVISIBLE);
		}else if("小".equals(textSize)){
			mImageViewBig.setVisibility(View.INVISIBLE);
			mImageViewNormal.setVisibility(View.INVISIBLE);
			mImageViewSmall.setVisibility(View.VISIBLE);
		}
		
	}

	private void initView(View view) {
		String textSize = Utils.getStringSharedPreferences(mContext, "text_size");
        // The wifi flag defaults to false when it was never stored, so a fresh install shows the
        // off icon.
        wifi_state = Utils.getBooleanSharedPreferences(mContext, "wifi_state", false);
		mImageButton = (ImageButton) view.findViewById(R.id.wifi_imgbtn);
		RelativeLayout mLayout = (RelativeLayout) view.findViewById(R.id.setting_update_password_layout);
		// Login status is checked once here, so logging in or out while this view stays up does
		// not change these two visibilities.
		mLayout.setVisibility(Utils.getUserLogInStatus(mContext) ? View.VISIBLE : View.GONE);
		Button mButton = (Button) view.findViewById(R.id.setting_logonout_btn);
		mButton.setVisibility(Utils.getUserLogInStatus(mContext) ? View.VISIBLE : View.GONE);
		// The label is shown only when one was stored; an empty preference leaves the layout's own
		// text.
		if(!TextUtils.isEmpty(textSize))mTextView.setText(textSize);
		
		if(!wifi_state){
            mImageButton.setImageDrawable(getResources().getDrawable(R.drawable.wifi_off));
		}else{
			mImageButton.setImageDrawable(getResources().getDrawable(R.drawable.wifi_on));
		}
	}
	
	private void setupActionBar() {
		mActivity.setActionBarStyle(1005);
		mActivity.setActionBarCustomTitle(R.string.fragment_settings);
	}
	
	private void initBottomRadioGroup() {
		mActivity.setBottomRadioGroupVisible(this, false);
	}
	
	
	
    public void onClick(View v) {
        switch (v.getId()) {
		case R.id.textsize_big_layout: {
			mTextView.setText(R.string.fragment_textsize_big);
			// The preference stores the resolved string resource text, which initTextSize later
			// matches against its literal labels, so these resources and those literals must
			// agree.
			Utils.setStringSharedPreferences(mContext, "text_size", mTextView.getText().toString());
			dialog.dismiss();
		}
			break;
		case R.id.textsize_normal_layout: {
			mTextView.setText(R.string.fragment_textsize_normal);
			Utils.setStringSharedPreferences(mContext, "text_size", mTextView.getText().toString());
			dialog.dismiss();
		}
			break;
		case R.id.textsize_small_layout: {
			mTextView.setText(R.string.fragment_textsize_small);
			Utils.setStringSharedPreferences(mContext, "text_size", mTextView.getText().toString());
			dialog.dismiss();
		}
			break;
		case R.id.setting_update_password_layout: {
			mActivity.setTransactionFragment(UpdatePasswordFragment.class);
		}
			break;
		case R.id.wifi_imgbtn: {
			// The icon and the flag flip together, and the new flag is written at once, so the
			// stored preference matches the icon on screen.
			if(wifi_state){
				mImageButton.setImageDrawable(getResources().getDrawable(R.drawable.wifi_off));
				wifi_state = false;
			}else{
				mImageButton.setImageDrawable(getResources().getDrawable(R.drawable.wifi_on));
				wifi_state = true;
			}
			Utils.setBooleanSharedPreferences(mContext, "wifi_state", wifi_state);
		}
			break;
		case R.id.setting_clear_cache_layout: {
			gotoClearCache();
		}
			break;
		case R.id.setting_logonout_btn: {
			// Login status is checked again at click time, because the button's visibility was
			// fixed when the view was created.
			if(Utils.getUserLogInStatus(mContext)){
				logonout();
			}
		}
			break;
		default:
			break;
		}
    }
	
	private void gotoClearCache() {
		File file = mContext.getCacheDir();
		// Only direct entries of the cache directory are deleted. File.delete fails on a directory
		// that still holds files, so nested content stays. The success toast shows either way.
		if(file != null && file.exists() && file.isDirectory()){
			File[] array = file.listFiles();
			for(File item : array){
				item.delete();
			}
		}
		Utils.toast(mContext, "清除成功");
	}
	
	@SuppressWarnings("deprecation")
    private void logonout() {
		// Nothing happens unless this network check returns non-zero; while it returns zero, not
		// even the local sign-out runs.
		if(HttpUtils.checkNetworkInfo(mContext) != 0){
			UserInfo userinfo = UserInfo.getInstance(mContext);
			
			if(HttpUtils.checkNetworkInfo(mContext,false) != 0){
				Map<String, String> paramMap = new HashMap<String, String>(); 
				paramMap.put("method", "jsb.api.logout");
				paramMap.put("token", userinfo.token);
				
				// The logout response is not awaited: success only decodes the body, failure
				// prints the trace, and the local sign-out below goes ahead at once.
				AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						@SuppressWarnings("unused")
                        String ret = new String(responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						error.printStackTrace();
					}
				};
		
				HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
			}
			
			// Local user data is cleared whether or not the server call was sent or succeeded.
			userinfo.clearUserInfo();
			
			// The analytics sign-off is skipped in debug builds.
			if(!Utils.DEBUG)MobclickAgent.onProfileSignOff();
			AVIClientManager.getInstance().getClient(UserInfo.getInstance(mContext).userId, new AVIMClientCallback() {
	            @Override
	            public void done(AVIMClient avimClient, AVIMException e) {
	            }
	        });
			
			mActivity.setTransactionFragment(MeAndSettingsMainFragment.class);
		}
	}
	
	private void gotoTextSizeSetting() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		View view = LayoutInflater.from(mContext).inflate(R.layout.textsize_view, null);

		// The dialog is kept in a field so the size branches of onClick can dismiss it.
		dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);

		dialog.show();
		
		// Marks the current choice after show, in the dialog's inflated view rather than the
		// fragment's view.
		initTextSize(view);
	}
	
	private Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			default:
				break;
			}
		}
	};
	
	
}
