/*
 * Runs the launch screen: it asks the server whether this app version must or may be upgraded,
 * offers or forces an APK upgrade, refreshes local car tables and the bundled SQLite database,
 * then opens the guide pager or the main screen. The version callback sets mDoNeedUpData and
 * mDoMustUpData, stores them in preferences and posts afterUpdataCheck, which either shows
 * createDialog or calls startHomeWithStaus. Routes that continue end in startHomeWithStaus, which
 * itself or through updataUserInfo sends a message to mHandler, and the handler performs the
 * actual navigation. With no network the version request is skipped; in DEBUG builds a warning
 * dialog replaces it.
 */
package com.evlelia.jishibang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.sqlite.DBHelper;
import com.evlelia.jishibang.utils.AVIClientManager;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动界面
 */
public class WelcomeMainActivity extends Activity{

	private final static String TAG = "WelcomeMainActivity";
	
	/**
	 * Filled from the "lastUrl" field of a successful version response; startUpdata downloads the
	 * APK from it, so it is null until that response has been parsed.
	 */
	private String mDownLoadAPKURL = null;
	/**
	 * Built from the server address when the activity object is constructed; downloadSQLiteData
	 * fetches the whole database file from here.
	 */
	private String mDownLoadSqlDBURL = HttpUtils.getServerAddress() + "/download/jishibangDB.db";
	
	
	/**
	 * Read from the "first_pref" preference (default true); while it is true startHomeWithStaus
	 * opens the guide pager instead of the main screen.
	 */
	private boolean mIsFirstIn = false;
	
	/**
	 * Loaded from preferences first, then overwritten by the server answer. When mDoMustUpData is
	 * set the user cannot skip: declining the dialog or a failed APK download closes the activity.
	 */
	private boolean mDoNeedUpData = false;
	private boolean mDoMustUpData = false;
	
	/**
	 * Message codes handled by mHandler; SHOW_LOGIN_MSG is handled the same way as GOTO_HOME_MSG.
	 */
	private final static int GOTO_GUIDE_MSG = 1;
	private final static int GOTO_HOME_MSG = 2;
	private final static int SHOW_LOGIN_MSG = 3;
	
	/**
	 * Written as 000, which is the octal literal for zero, so every delayed message is dispatched
	 * without waiting.
	 */
	private final static long SPLASH_DELAY_MILLIS = 000;
	
	
    /**
     * Created during construction on the UI thread and bound to its looper, so navigation
     * triggered from network callbacks runs there.
     */
    private Handler mHandler = new Handler() {
  	  @Override
  	  public void handleMessage( Message msg ) {
  		  switch( msg.what ) { 
  		  case GOTO_GUIDE_MSG:
  			gotoGuidePager();
  			break;
  		  case GOTO_HOME_MSG:
 			gotoHomeActivity();
 			break;
  		  case SHOW_LOGIN_MSG:
  			gotoHomeActivity();
  			break;
  		 default:
  			break;
  		  }
  		  super.handleMessage( msg );
  	  }
    };
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.welcome_main_activity);//要放在findview前面
		ShareSDK.initSDK(this);
		findview();
		
		// Starts the whole launch chain; every later step is triggered from its callbacks or
		// dialogs.
		checkVersion();
	}

	private void findview(){
		
	}
	
	private void checkVersion(){
		
		// Cached values are read first so the flags have a value even when the server is never
		// asked.
		mIsFirstIn = Utils.getBooleanSharedPreferences(this, "first_pref", true);
		mDoNeedUpData = Utils.getBooleanSharedPreferences(this, "need_updata", false);
		mDoMustUpData = Utils.getBooleanSharedPreferences(this, "must_updata", false);
		
		// A result of 0 from checkNetworkInfo is treated as no connection.
		if(HttpUtils.checkNetworkInfo(this) != 0){
			//定义方法参数，以定义当前使用版本
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "jsb.api.checkVersion");
			paramMap.put("appVersion", Utils.getAppVersion(this));
			
			
			AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					
					String json = new String(responseBody);
					if(Utils.DEBUG){
						Log.d(TAG, "checkVersion onSuccess : " + json);
					}
					
					// allowClient gates the response; if it rejects the body the launch screen
					// simply closes.
					if(HttpUtils.allowClient(responseBody)){
						try {
							JSONObject jsonObject = new JSONObject(json);
							//解析是否需要更新及最新APK下载地址
							int isNeedUpdate = jsonObject.getInt("isNeedUpdate");
							mDownLoadAPKURL = jsonObject.getString("lastUrl");
							
							// Mapping of the server code: 1 forces the upgrade, 2 offers an
							// optional one, 0 or any other value means none. For example
							// isNeedUpdate 2 gives need true and must false, so the dialog's "No"
							// continues into the app.
							switch (isNeedUpdate) {
							case 1:
								mDoNeedUpData = true;
								mDoMustUpData = true;
								break;
							case 0:
								mDoNeedUpData = false;
								mDoMustUpData = false;
								break;
							case 2:
								mDoNeedUpData = true;
								mDoMustUpData = false;
								break;
							default:
								mDoNeedUpData = false;
								mDoMustUpData = false;
								break;
							}
							//写入数据
							Utils.setBooleanSharedPreferences(WelcomeMainActivity.this, "need_updata", mDoNeedUpData);
							// Stored so the next launch starts from these values before the server
							// answers again.
							Utils.setBooleanSharedPreferences(WelcomeMainActivity.this, "must_updata", mDoMustUpData);
						
							//检查数据库版本
							downloadSQLiteData();
							
						} catch (JSONException e) {
							WelcomeMainActivity.this.finish();
							e.printStackTrace();
						}
						
						// Posted after the try block, so it runs whether or not parsing threw; the
						// database download started above proceeds independently in the
						// background.
						mHandler.post(afterUpdataCheck);
						
					}else{
						
						WelcomeMainActivity.this.finish();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if(Utils.DEBUG){
						Log.d(TAG, "checkVersion onFailure : " + error);
					}
					// Any transport failure of the version check ends the launch screen without
					// entering the app.
					WelcomeMainActivity.this.finish();
				}

			};
			// In DEBUG builds the version request is never sent: a non-cancelable warning dialog
			// appears and its single button starts the home flow directly.
			if(Utils.DEBUG){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("警告！！！");
				builder.setMessage("现在是测试DEBUG版本使用中。。。")
				.setCancelable(false)
				.setPositiveButton("\u5570\u55e6", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startHomeWithStaus();
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}else{
				// Only non-DEBUG builds actually ask the server about the version.
				HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
			}
		}else{
			//无网络时跳过版本检查，直接进入首页流程
			startHomeWithStaus();
		}
	}
	
	/**
	 * 版本检查后：需要更新则弹出更新对话框，否则进入首页流程
	 */
	private Runnable afterUpdataCheck = new Runnable() {
		
		@Override
		public void run() {
			// Either flag shows the update dialog; createDialog chooses the wording.
			if(mDoNeedUpData || mDoMustUpData){
				createDialog();
			}else{
				startHomeWithStaus();
			}
		}
	};
	
	/**
	 * 根据首次启动和登录状态决定跳转，已登录则先更新用户信息
	 */
	private void startHomeWithStaus(){
		// checkCarinfo only queues background requests, so the navigation below does not wait for
		// the car data.
		checkCarinfo();
		// A first launch always goes to the guide, even when a user is already logged in.
		if(mIsFirstIn){
        	  mHandler.sendEmptyMessageDelayed(GOTO_GUIDE_MSG, SPLASH_DELAY_MILLIS);
        }else{
        	// For a logged-in user the stored profile is refreshed first; updataUserInfo sends the
        	// navigation message itself when the server answers.
        	if(Utils.getUserLogInStatus(WelcomeMainActivity.this)){
        		updataUserInfo();
        	}else{
        		mHandler.sendEmptyMessageDelayed(SHOW_LOGIN_MSG, SPLASH_DELAY_MILLIS);
        	}
        }
	}
	
	/**
	 * 检查车型数据
	 */
	private void checkCarinfo(){
		// Opened only to test that both tables exist; it is closed at the end of this method
		// whether or not requests were sent.
		DBHelper dbHelper =  DBHelper.getInstance(this).open();
		if(HttpUtils.checkNetworkInfo(WelcomeMainActivity.this) != 0){
			// Rows are refreshed only when both tables already exist; otherwise nothing is
			// fetched.
			if(dbHelper.tabbleIsExist("carPart") && dbHelper.tabbleIsExist("hotCarBrand")){
				//从服务器获取配件和热门品牌数据
				Map<String, String> partsparamMap = new HashMap<String, String>();
				partsparamMap.put("method", "jsb.api.getDictByKey");
				partsparamMap.put("key", "parts");
				
				Map<String, String> hotBrandparamMap = new HashMap<String, String>();
				hotBrandparamMap.put("method", "jsb.api.getDictByKey");
				hotBrandparamMap.put("key", "hotBrand");

				// Each handler opens its own DBHelper connection, because checkCarinfo closes its
				// connection as soon as both requests are queued.
				AsyncHttpResponseHandler partsresponseHandler = new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
						String json = new String( responseBody );
						if(Utils.DEBUG){
							Log.e(TAG, "getCarinfofromService onSuccess : " + json);
						}
						if(HttpUtils.allowClient(responseBody)){
							DBHelper dbHelper = DBHelper.getInstance(WelcomeMainActivity.this).open();
							try {
								JSONObject jsonObject = new JSONObject(json);
								JSONArray carPartList = jsonObject.getJSONArray("partList");
								for(int i =0;i<carPartList.length();i++){
									JSONObject carPart = carPartList.getJSONObject(i);
									ContentValues values = new ContentValues();
									values.put("id", carPart.getInt("detailId"));
									values.put("name", carPart.getString("detailName"));
									// An update filtered by id only changes rows already present;
									// e.g. detailId 12 becomes the filter "id=12", and a part id
									// absent locally is not inserted.
									dbHelper.update("carPart", values, "id="+carPart.getInt("detailId"), null);
								}
								if(Utils.DEBUG){
									// In DEBUG builds the database is handed to Utils.moveDb after
									// each refresh.
									Utils.moveDb();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							DBHelper.getInstance(WelcomeMainActivity.this).closeConnection();
						}
					}
					
					@Override
					public void onFinish() {
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
						if(Utils.DEBUG){
							Log.e(TAG, "getCarinfofromService onFailure : " + error);
						}
					}
				};
				
				// Same flow as the parts handler, for "hotBrandList" entries keyed by "brandId".
				AsyncHttpResponseHandler hotBrandresponseHandler = new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
						String json = new String( responseBody );
						if(Utils.DEBUG){
							Log.e(TAG, "getCarinfofromService onSuccess : " + json);
						}
						if(HttpUtils.allowClient(responseBody)){
							DBHelper dbHelper = DBHelper.getInstance(WelcomeMainActivity.this).open();
							try {
								JSONObject jsonObject = new JSONObject(json);
								JSONArray hotCarBrandList = jsonObject.getJSONArray("hotBrandList");
								for(int i =0;i<hotCarBrandList.length();i++){
									JSONObject hotCarBrand = hotCarBrandList.getJSONObject(i);
									ContentValues values = new ContentValues();
									values.put("id", hotCarBrand.getInt("brandId"));
									values.put("name", hotCarBrand.getString("name"));
									dbHelper.update("hotCarBrand", values, "id="+hotCarBrand.getInt("brandId"), null);
								}
								if(Utils.DEBUG){
									Utils.moveDb();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							DBHelper.getInstance(WelcomeMainActivity.this).closeConnection();
						}
					}
					
					@Override
					public void onFinish() {
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
						if(Utils.DEBUG){
							Log.e(TAG, "getCarinfofromService onFailure : " + error);
						}
					}
				};
				
				// The two requests are independent; their responses may arrive and write in either
				// order.
				HttpUtils.asyncHttpClientPost(partsparamMap, partsresponseHandler);
				HttpUtils.asyncHttpClientPost(hotBrandparamMap, hotBrandresponseHandler);
			}
		}
		// Closes the connection opened at the top; also reached when offline or when a table is
		// missing.
		DBHelper.getInstance(WelcomeMainActivity.this).closeConnection();
	}
	
	
	/**
	 * 检查数据库版本更新
	 */
	private void downloadSQLiteData(){
		
		// The whole database file arrives in memory, is written to the app's external downloads
		// folder, then compared with the local database.
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				
				ByteArrayInputStream bais = new ByteArrayInputStream(responseBody); 
				File f = null;
				
				int temp = 0;
				try {
					// An existing file is deleted and FileOutputStream creates it anew, so the
					// file holds only this download.
					f= new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "jishibangDB.db");
					if (!f.exists()) {
						f.createNewFile();
					}else{
						f.delete();
					}
					FileOutputStream fileOutputStream = new FileOutputStream(f.getPath());
					byte[] buffer = new byte[2048]; 
					while ((temp = bais.read(buffer)) != -1) { 
						fileOutputStream.write(buffer, 0, temp); 
			        } 
					fileOutputStream.flush(); 
					fileOutputStream.close();
					
					// Opened only to read its version number through getVersion.
					SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f,null);
					DBHelper localdb = DBHelper.getInstance(WelcomeMainActivity.this).open();
					// The local database is kept when all five tables exist and the download is
					// not newer; e.g. downloaded version 5 against local 5 keeps the local copy
					// and deletes the file, while 6, or any missing table, replaces it.
					if(localdb.tabbleIsExist("carBrand")
							&&localdb.tabbleIsExist("carFamily")
							&&localdb.tabbleIsExist("carType")
							&&localdb.tabbleIsExist("carPart")
							&&localdb.tabbleIsExist("hotCarBrand")
							&&db.getVersion() <= localdb.getDatabaseVersion()){
						//本地数据库存在,且不需要更新
						db.close();
						f.delete();
					}else{
						//更新本地数据库
						db.close();
						// Closed before copying so the downloaded file is no longer held open.
						updataSQLiteData(f);
					}
					DBHelper.getInstance(WelcomeMainActivity.this).closeConnection();
				} catch (FileNotFoundException e) {	
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
				// A failed download is only logged; the launch flow goes on with the existing
				// database.
				error.printStackTrace();
			}
		};
		 
		HttpUtils.asyncHttpClientGet(mDownLoadSqlDBURL, responseHandler);
		
	}
	
	/**
	 * Overwrites the file at Utils.DATABASE_PATH with the downloaded bytes, then deletes the
	 * downloaded copy.
	 */
	private void updataSQLiteData(File newfile){
		try {
			
			FileInputStream fileInputStream = new FileInputStream(newfile);
			// The buffer is sized from available() and filled by a single read before the old file
			// is touched.
			byte [] buffer = new byte[fileInputStream.available()];
			fileInputStream.read(buffer);
			fileInputStream.close();
			
			File oldfile = new File(Utils.DATABASE_PATH);
			if (!oldfile.exists()) {
				oldfile.createNewFile();
			}else{
				oldfile.delete();
			}
			FileOutputStream fileOutputStream = new FileOutputStream(Utils.DATABASE_PATH);
			fileOutputStream.write(buffer);
			fileOutputStream.flush();
			fileOutputStream.close();
			
			newfile.delete();
			
			if(Utils.DEBUG){
				Utils.moveDb();
			}
		} catch (FileNotFoundException e) {	
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 前往主界面
	 */
	private void gotoHomeActivity(){
		
		// 设置默认打开的 Activity
        PushService.setDefaultPushCallback(this, MechanicalEngineerHelperActivity.class);
        
        // Registers the device installation in the background; the callback reads the installation
        // id without keeping it.
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback () {
            @Override
            public void done(AVException e) {
            	AVInstallation.getCurrentInstallation().getInstallationId();
            }
          });
        
        UserInfo userInfo = UserInfo.getInstance(this);
        // Requests the messaging client for the stored userId; the callback ignores the result, so
        // navigation does not wait on it.
        AVIClientManager.getInstance().getClient(userInfo.userId, new AVIMClientCallback() {
      	  @Override
      	  public void done(AVIMClient client, AVIMException e) {
      	  }
        });
                
		// The main screen is started and this activity finished, so Back does not return to the
		// splash screen.
		Intent intent = new Intent();
		intent.setClass(this, MechanicalEngineerHelperActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	
	/**
	 * 前往导航界面
	 */
	private void gotoGuidePager(){
		// Finished after starting the guide for the same reason as gotoHomeActivity.
		Intent intent = new Intent();
		intent.setClass(this, GuideActivity.class);
		startActivity(intent);	
		this.finish();
	}

	/**
	 * 各个点击按钮的响应
	 */
	public void onClick(View v) {
		// Only look_around_btn is handled; it goes straight to the main screen without version or
		// login checks.
		switch(v.getId()){
		case R.id.look_around_btn:
			gotoHomeActivity();
			break;
		}
	}
	
	/**
	 * APK升级函数
	 */
	private void startUpdata(){
		
		Utils.toast(WelcomeMainActivity.this, "开始升级");
		// Non-cancelable progress dialog; the handler's onFinish dismisses it after success or
		// failure.
		final ProgressDialog mDialog = ProgressDialog.show(this, "", "正在升级...", false); 
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				ByteArrayInputStream bais = new ByteArrayInputStream(responseBody); 
				File f = null;
				
				int temp = 0;
				try {
					// The APK is saved as jsb.apk in the app's external downloads folder,
					// replacing any earlier copy.
					f= new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "jsb.apk");
					if (!f.exists()) {
						f.createNewFile();
					}else{
						f.delete();
					}
					FileOutputStream fileOutputStream = new FileOutputStream(f.getPath());
					byte[] buffer = new byte[2048]; 
					while ((temp = bais.read(buffer)) != -1) { 
						fileOutputStream.write(buffer, 0, temp); 
			        } 
					fileOutputStream.flush(); 
					fileOutputStream.close();
				} catch (FileNotFoundException e) {	
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The installer is launched with a file Uri for the saved APK, and the launch
				// screen closes.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
				Uri.fromFile(f), "application/vnd.android.package-archive");
				startActivity(intent);
				WelcomeMainActivity.this.finish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
				//下载失败：强制更新则退出，否则进入首页流程
				if(mDoMustUpData){
					WelcomeMainActivity.this.finish();
				}else{
					startHomeWithStaus();
				}
			}
			
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}
			
			@Override
			public void onFinish() {
				mDialog.dismiss();
				super.onFinish();
			}
		};
		
		// mDownLoadAPKURL is set by the version response that leads to createDialog, the only
		// caller of this method.
		HttpUtils.asyncHttpClientGet(mDownLoadAPKURL, responseHandler);
	}
	
	/**
	 * 开启更新对话框
	 */
	private void createDialog(){
		// The forced text overrides the optional one; e.g. isNeedUpdate 1 sets both flags, so
		// "must upgrade" is shown.
		String msg = null;
		if(mDoNeedUpData){
			msg = "有新版本，是否升级？";
		}
		if(mDoMustUpData){
			msg = "需要升级才能继续使用！";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   startUpdata();
		        	   dialog.cancel();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if(mDoMustUpData){//强制更新，如果不更新程序退出
		        			WelcomeMainActivity.this.finish();
		        	   }else{
		        		   startHomeWithStaus();
		        	   }
		        	   dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics run only outside DEBUG builds; automatic activity duration tracking is turned
		// off before onResume.
		if(!Utils.DEBUG){
			MobclickAgent.openActivityDurationTrack(false); 
			MobclickAgent.onResume(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call, under the same DEBUG condition.
		if(!Utils.DEBUG){
			MobclickAgent.onPause(this);
		}
	}
	
	/**
	 * 更新用户信息
	 */
	private void updataUserInfo(){
		
		final UserInfo userinfo = UserInfo.getInstance(WelcomeMainActivity.this);
		//定义方法参数，以获取用户信息
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.getUserInfo");
		// The stored token is sent as the session key; the server's answer decides whether the
		// login is still accepted.
		paramMap.put("sessionKey", userinfo.token);

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				
				UserInfo info = UserInfo.getInstance(WelcomeMainActivity.this);
				// Accepted: the profile is read from the response, the analytics sign-in recorded
				// and the main screen opened. Rejected: stored user data is cleared and
				// SHOW_LOGIN_MSG sent, which the handler also routes to the main screen.
				if(HttpUtils.allowClient(responseBody)){
					info.readBaseUserInfo(responseBody);
					if(!Utils.DEBUG){
						MobclickAgent.onProfileSignIn(info.userId);
					}
					mHandler.sendEmptyMessageDelayed(GOTO_HOME_MSG, SPLASH_DELAY_MILLIS);
				}else{
					info.clearUserInfo();
					mHandler.sendEmptyMessageDelayed(SHOW_LOGIN_MSG, SPLASH_DELAY_MILLIS);
				}
			}
			
			// On a network failure the local user data is kept and the main screen opened at once.
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				//获取失败时保留本地用户信息进入首页
				mHandler.sendEmptyMessage(GOTO_HOME_MSG);
			}
			
			@Override
			public void onFinish() {
				
				super.onFinish();
			}
		};
		
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
		
	}
	
}
