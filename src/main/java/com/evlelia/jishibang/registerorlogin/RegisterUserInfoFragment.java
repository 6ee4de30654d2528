/*
 * Collects a nickname and an optional avatar after registration and saves them before opening the
 * home screen. The avatar comes from the camera (request 1020) or the gallery (1021). Either
 * result is handed to a crop activity (1024) after a one-second delay, and its output file at
 * mPath is decoded, shown in the round image view and rewritten. doSave uploads that file when it
 * is non-empty, and once the upload completes mHandler passes the returned URL to updateUserInfo;
 * without a usable file only the nickname is sent. onUpdateUserInfoSuccess stores the values in
 * UserInfo, and onAllFinish closes the progress dialog and starts the home activity, with mPath,
 * moden, mDialog and mUserImgUrl shared across these steps.
 */
package com.evlelia.jishibang.registerorlogin;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.RegisterOrLoginActivity;
import com.evlelia.jishibang.homelist.HomeListFragment;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.CircleImageView;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class RegisterUserInfoFragment extends BackHandledFragment implements View.OnClickListener,BackHandledFragment.OnUpdateUserInfoCallBack {

	private RegisterOrLoginActivity mContext;
	private View mView;
	private CircleImageView mCircleImageView;
	private Button mSavebtn;
	private EditText mNicknameedit;
	private Bitmap bitmap;//裁剪后生成的位图
	private String mNickname=null;
	/**
	 * Set from the uploadFile return value, and passed to updateUserInfo only when non-empty.
	 */
	private String mUserImgUrl=null;
	/**
	 * One progress dialog is reused for both the preparing-crop and saving stages; callers create
	 * a new one only when none is showing.
	 */
	private ProgressDialog mDialog;
	/**
	 * Points first at the camera picture, then at the crop target once makeUri runs, so after
	 * cropping it names the file that doSave checks and uploads.
	 */
	private String mPath=null;
	/**
	 * Source code passed to uploadFile: -1 until a picture is chosen, 1021 for the gallery, and
	 * 1020 for the camera and after every crop result.
	 */
	private int moden=-1;

	@Override
	public boolean onBackPressed() {
		
		// Returns false in every case; this fragment adds no back-press handling of its own.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		mContext=(RegisterOrLoginActivity)getActivity();
		mView=inflater.inflate(R.layout.register_userinfo_fragment, container,false);
		setupActionBar();
		mSavebtn=(Button)mView.findViewById(R.id.setting_userinfo_save_btn);
		mSavebtn.setOnClickListener(this);
		mNicknameedit=(EditText)mView.findViewById(R.id.register_nickname_edit);
		return mView;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The whole avatar row is the click target, opening the camera-or-gallery dialog handled
		// under register_userinfo_layout in onClick.
		RelativeLayout mLayout=(RelativeLayout)view.findViewById(R.id.register_userinfo_layout);
		mCircleImageView=(CircleImageView)view.findViewById(R.id.register_userinfo_iv);
		mLayout.setOnClickListener(this);
	}
	private void setupActionBar() {
		ActionBar actionBar=mContext.getActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarView=inflater.inflate(R.layout.action_bar_back_title_mag_view,new RelativeLayout(mContext), false);
		TextView mTitletext=(TextView)actionBarView.findViewById(R.id.action_bar_title_text);
		mTitletext.setText(R.string.fragment_settings_owner_msg_title);
		ImageButton back=(ImageButton)actionBarView.findViewById(R.id.action_bar_back);
		Button mMessageButton=(Button)actionBarView.findViewById(R.id.action_bar_msgbtn);
		// Here the action-bar button acts as a skip button, which goes straight to the home
		// activity without calling doSave.
		mMessageButton.setText(R.string.register_skip);
		back.setOnClickListener(this);
		mMessageButton.setOnClickListener(this);
		actionBar.setCustomView(actionBarView);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_userinfo_save_btn:
			doSave();
			break;
		case R.id.action_bar_back:
			mContext.onBackPressed();
			break;
		case R.id.action_bar_msgbtn:
			mContext.startHomeActivity(HomeListFragment.class.getName());
			break;
		case R.id.register_userinfo_layout:
			// The dialog offers two sources; each starts an activity on the host activity with its
			// own request code, and the results are matched in onActivityResult.
			GlobalDialog.Maker diaolg=new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_GOTO_CAMER);
			diaolg.setCameraUploadListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent( "android.media.action.IMAGE_CAPTURE");
					if(Utils.hasSdcard()) {
						// The camera writes its picture to the file the activity creates here, and
						// case 1020 reads a path back through getPicturePath.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mContext.createPicturePath()));
						mContext.startActivityForResult(intent, 1020);
					}else {
						Utils.toast(mContext,"请确认已经插入SD卡");
					}
				}
			});
			diaolg.setLocalUploadListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					mContext.startActivityForResult(intent, 1021);
				}
			});
			diaolg.show();
			break;

		default:
			break;
		}
	}
	private void doSave() {
		mNickname=mNicknameedit.getText().toString();
		// An empty nickname blocks saving; the dialog's confirm listener takes no action, and the
		// method returns before any network check or progress dialog.
		if(mNickname==null||mNickname.length()<=0) {
			GlobalDialog.Maker dialog=new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
			dialog.setRemindMessage("昵称不能为空");
			dialog.setEnterText("知道了");
			dialog.setEnterListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					return;
				}
			});
			dialog.show();
			return;
		}

		if(HttpUtils.checkNetworkInfo(mContext)!=0) {
			// A dialog already on screen is kept instead of stacking a second one.
			if(mDialog==null||!(mDialog.isShowing())) {
				mDialog=ProgressDialog.show(mContext, "", "保存中...", false);
			}
			//取消裁剪时mPath指向空的裁剪目标文件，空文件不上传
			if(mPath!=null&&new File(mPath).length()>0) {
				// The upload callback does not save anything itself; it posts UPDATA_TO_SERVER,
				// and mHandler then sends the nickname together with the URL.
				uploadFileOss();
			}else {
				//没有选择图片，只能保存昵称
				updateUserInfo(mNickname,null, null,this);
			}
		}
	}

	@Override
	public void onUpdateUserInfoSuccess() {
		// Copies the saved nickname and image URL into the UserInfo singleton and persists them
		// with upDataUserInfo.
		UserInfo userInfo=UserInfo.getInstance(mContext);
		userInfo.imageUrl=mUserImgUrl;
		userInfo.userName=mNickname;
		userInfo.upDataUserInfo();
	}

	@Override
	protected void onAllFinish() {
		// The saving dialog is closed only if it is still showing, then the home activity starts.
		if(mDialog!=null&&mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mContext.startHomeActivity(HomeListFragment.class.getName());
		super.onAllFinish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled camera, gallery or crop, is
		// ignored.
		if(resultCode==mContext.RESULT_OK){
			switch (requestCode) {
			case 1020:
				if(Utils.hasSdcard()) {
					if(mDialog==null||!mDialog.isShowing()) {
						mDialog=ProgressDialog.show(mContext, "", "准备裁减中...", false);
					}
					// The crop starts only if the captured file exists; makeUri then points mPath
					// at the new crop target.
					moden=1020;
					mPath=mContext.getPicturePath();
					File f=new File(mPath);
					if(f.exists()) {
						CropPicture run=new CropPicture(Uri.fromFile(f), makeUri());
						// The crop is launched one second later through CropPicture on mHandler,
						// and crop closes the preparing dialog once the crop activity has started.
						mHandler.postDelayed(run, 1000);
					}
				}else {
					Utils.toast(mContext, "未找到存储卡，无法存储照片！");
				}

				break;
			case 1021:
				//相册
				moden=1021;
				// The gallery reply carries the picked image as data.getData(); a null intent
				// skips cropping.
				if(data!=null) {
					if(mDialog==null||!mDialog.isShowing()) {
						mDialog=ProgressDialog.show(mContext, "", "准备裁减中...", false);
					}
					Uri uri=data.getData();
					CropPicture run=new CropPicture(uri, makeUri());
					mHandler.postDelayed(run, 1000);
				}
				break;
			case 1024:
				// After any crop moden becomes 1020, so the upload passes that code for gallery
				// pictures too.
				moden=1020;
				try {
					File f=new File(mPath);
					Uri uri = Uri.fromFile(f);
					// The crop output is read back from mPath and shown in the circle view, then
					// written again as PNG into the same file, which is the file doSave later
					// measures and uploads.
					InputStream in=mContext.getContentResolver().openInputStream(uri);
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					mCircleImageView.setImageBitmap(bitmap);
					// 在这里将Bitmap对象转变为File  
					File file = new File(mPath);  
					if(!file.exists()) {
						file.delete();
					}
					FileOutputStream temp=null;
					// 将第一步生成的文件转成FileOutputStream
					try {
						temp = new FileOutputStream(mPath);
						bitmap.compress(Bitmap.CompressFormat.PNG, 20, temp);  
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					if (temp != null) {  
						try {  
							temp.close();  
						} catch (IOException e) {  
							e.printStackTrace();  
						}  
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}
		}
	}
	private Uri makeUri() {
		// A random UUID with its dashes removed gives a 32-hex-character name, plus .jpg, in the
		// app's external pictures folder.
		String uuid=UUID.randomUUID().toString().replaceAll("-", "");
		String fileName=uuid+".jpg";
		File file=new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
		// The file is created empty up front and mPath is set to it, so a cancelled crop leaves a
		// zero-length file that doSave will not upload.
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mPath=file.getPath();
		return Uri.fromFile(file);
	}
	/**
	 * What code for the message posted after an upload completes.
	 */
	private final int UPDATA_TO_SERVER=0;
	private Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATA_TO_SERVER:
					// Checked here: the upload can end before uploadFile has returned mUserImgUrl.
					if(mUserImgUrl!=null&&mUserImgUrl.length()>0)
						updateUserInfo(mNickname, null, mUserImgUrl,RegisterUserInfoFragment.this);
					break;
			}
			super.handleMessage(msg);
		}
	};
	private void uploadFileOss() {
		File f=new File(mPath);

		// Progress reports are ignored; only completion is acted on.
		OSSProgressCallback<PutObjectRequest> progresscallback=new OSSProgressCallback<PutObjectRequest>() {

			@Override
			public void onProgress(PutObjectRequest arg0, long arg1, long arg2) {
			}
		};

		OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback=new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

			@Override
			public void onFailure(PutObjectRequest arg0, ClientException arg1, ServiceException arg2) {
				// On failure the toast asks for a retry and the saving dialog closes; the nickname
				// is not sent in this case.
				Utils.toast(mContext, "上传失败，请重试！");
				mDialog.dismiss();
			}

			@Override
			public void onSuccess(PutObjectRequest arg0, PutObjectResult arg1) {
				// Success only posts a message; the nickname and URL are sent from mHandler's
				// handleMessage.
				mHandler.sendEmptyMessage(UPDATA_TO_SERVER);
			}
		};
		// The returned URL is kept for handleMessage and onUpdateUserInfoSuccess, and moden is
		// passed through as it stands.
		mUserImgUrl=HttpUtils.uploadFile(mContext, f, moden, progresscallback, completedCallback);
	}

	/**
	 * Runnable wrapper that lets crop be posted with a delay on mHandler; it holds the source and
	 * output URIs.
	 */
	class CropPicture implements Runnable {
		Uri uri=null;
		Uri touri=null;
		public CropPicture(Uri uri,Uri touri) {
			this.uri=uri;
			this.touri=touri;
		}
		@Override
		public void run() {
			crop(uri, touri);

		}
	}

	private void crop(Uri uri,Uri touri) {
		// Asks a crop activity for a 1:1 square of 250 by 250 pixels written to touri as JPEG;
		// with return-data false the result is not carried back in the intent and is read from the
		// file under request code 1024.
		Intent intent=new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		//开启剪裁
		intent.putExtra("crop", "true");
		//设置 1：1的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		//设置 固定的剪裁图片高度
		intent.putExtra("outputX",250);
		intent.putExtra("outputY", 250);
		//是否保留原有的比例
		intent.putExtra("scale", true);
		//设置需要裁幅的图片路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, touri);
		//设置输出的格式
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); //no face detection
		intent.putExtra("return-data", false);
		mContext.startActivityForResult(intent, 1024);
		// The preparing dialog shown in onActivityResult closes once the crop activity is
		// launched.
		if(mDialog!=null&&mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
