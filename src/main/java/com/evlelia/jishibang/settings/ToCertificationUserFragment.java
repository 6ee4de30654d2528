/*
 * Builds a certification form of real name, ID number, city and company, plus up to three picture
 * items, and submits it as one HTTP post after uploading the pictures to OSS. Pictures come in two
 * ways. Stored ones are downloaded when the user's certification value is above -1, and new ones
 * arrive in a Bundle that LoadImageThread decodes. Both go through addItemView, which fills
 * mItemList and sends a message to mHandler to rebuild the item layout. On submit, UpLoadFile
 * validates the input and starts the uploads. UpLaodRunnable sums per-file progress, and
 * DIALOG_DISMISS posts the form once progress reaches the total. Background callbacks write shared
 * fields that the handler later reads on the thread that created the fragment.
 */
package com.evlelia.jishibang.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.SelectCityDialog;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;
import com.evlelia.jishibang.widget.SelectProvinceCityDialog;
import com.evlelia.jishibang.widget.UpLoadProgressDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Serves as the click listener for the add-picture area, the city row and the action bar commit
 * button, and as the item callback for deleting or retaking a picture.
 */
public class ToCertificationUserFragment extends BackHandledFragment implements
		View.OnClickListener, SettingsUploadItemLayout.OnItemSelectCallBack {
	private MechanicalEngineerHelperActivity mContext;
	private View mView;
	private Bundle mBundle;

	private LinearLayout mUpLoadLayout;
	private LinearLayout mUploadItemlayout;
	/**
	 * Stays null until the first picture is added; its order is the view order, the tag order and
	 * the order in which addURLPath fills the three picture fields.
	 */
	private List<SettingsUploadItemLayout> mItemList = null;
	private SettingsUploadItemLayout mSelectItem;
	private SelectCityDialog mSelectDialog;
	/**
	 * True from a retake request until the next picture arrives, so addItemView replaces
	 * mSelectItem's image instead of appending a new item.
	 */
	private boolean mUpdataItempos = false;

	private EditText mRealnameedit;
	private EditText mIdcardedit;
	private TextView mCityedit;
	private EditText mCompanyedit;
	private List<String> mProset;

	/**
	 * Mode code handed to item layouts with each picture; downloaded pictures use 1022, and a
	 * Bundle without a mode gives 1021.
	 */
	private int mPictureModen = 1021;
	private List<String> mCitset;
	private String mImgPath;
	private Bitmap mBitmap;
	private String mRealname;
	private String mIdcard;
	private String mCity;
	/**
	 * onClick opens the picture dialog only while the item layout holds fewer than this many
	 * children.
	 */
	private int mMaxUpLaodNum = 3;
	private String mCompany;
	private Fragment mCurrentFragment;
	/**
	 * mDownLoadNum is the number of stored pictures requested and mDownLoaditem counts
	 * completions; dismissdislog compares the two.
	 */
	private int mDownLoadNum = 0;
	private int mDownLoaditem = 0;
	/**
	 * Read from UserInfo in init; 0 makes the form read-only, and only a negative value gives new
	 * items their delete and retake callback.
	 */
	private int mCertification;

	/**
	 * Cleared before each upload and filled in item order by addURLPath, then sent as form fields
	 * only when non-empty.
	 */
	private String mWorkPic = null;
	private String mSkillLevlPic = null;
	private String mTraningCompanyPic = null;

	
	private ProgressDialog mDialog;
	private UpLoadProgressDialog mUpLoadProgressDialog;
	/**
	 * mTotalsize is the byte sum of the local files to upload; mCurrentsize is the summed progress
	 * that UpLaodRunnable reports.
	 */
	private long mTotalsize;
	private long mCurrentsize;
	private int mPostion;
	/**
	 * mUpItem counts finished uploads and mUpItemNum the local files counted by getAllFilesize;
	 * the dialog title shows both figures.
	 */
	private int mUpItem;
	private int mUpItemNum;

	private final int ADD_ITEM_MSG = 0;
	private final int UPDATA_ITEM_MSG = 1;
	private final int DIALOG_UPDATA = 2;
	private final int DIALOG_DISMISS = 3;
	/**
	 * Runs its cases on the thread that created the fragment, where views can be changed; the
	 * download, decode and upload callbacks send messages here instead of touching views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_ITEM_MSG:
				invalidateItem();
				mView.invalidate();
				break;
			case UPDATA_ITEM_MSG:
				// Retake case: puts the newest picture into the item chosen in OnItemSelect, then
				// clears the flag so later pictures append again.
				mSelectItem.setImageBitmap(mBitmap, mImgPath, mPictureModen);
				mView.invalidate();
				mUpdataItempos = false;
				break;
			case DIALOG_UPDATA:
				// Shows finished and remaining counts; with mUpItem 1 and mUpItemNum 3 the
				// arguments are 1 and 2.
				String dialogtitle = getString(
						R.string.fragment_settings_certification_upload_dialog_title,
						mUpItem, mUpItemNum - mUpItem);
				mUpLoadProgressDialog.setTiteText(dialogtitle);
				mUpLoadProgressDialog.setCurrent(mCurrentsize, mTotalsize);
				break;
			case DIALOG_DISMISS:
				// Every upload, successful or failed, sends this message. The form is posted only
				// while the dialog is showing and the summed progress equals mTotalsize. For
				// example, 300 KB and 200 KB files post once the counters read 500 KB of 500 KB.
				// A failed upload has closed the dialog first, so nothing is posted then.
				if (mUpLoadProgressDialog.isShowing()
						&& mCurrentsize == mTotalsize)
					UpLoadByAsyncHttpClientPost();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.to_certification_user_layout,
				container, false);

		// Requires the host activity to be MechanicalEngineerHelperActivity; its action bar,
		// bottom group and fragment switching are used throughout.
		mContext = (MechanicalEngineerHelperActivity) getActivity();

		UserInfo user = UserInfo.getInstance(mContext);
		// The certification string must parse as an integer, otherwise Integer.valueOf throws
		// before the view is returned.
		if (Integer.valueOf(user.certification) > -1)
			downloadImageIfneed();

		setupActionBar();
		initBottomRadioGroup();
		return mView;
	}

	@Override
	public void onResume() {
		// Runs on every resume, finding the views again and reading certification afresh; with a
		// null mBundle the thread returns at once.
		init(mView);
		new LoadImageThread(mBundle).start();
		super.onResume();
	}

	public void setNewBundle(Bundle b) {
		mBundle = b;
		// The picture arrives 300 ms after onResume, so the resumed form loads it now.
		if (isResumed())
			new LoadImageThread(b).start();
	}

	@Override
	public void onPause() {
		// Dropping the bundle keeps a later resume from adding the same picture a second time.
		mBundle = null;
		super.onPause();
	}

	private void downloadImageIfneed() {
		UserInfo user = UserInfo.getInstance(mContext);
		if (Integer.valueOf(user.certification) > -1) {
			List<String> urllist = new ArrayList<String>();
			if (user.workPic != null && user.workPic.length() > 0)
				urllist.add(user.workPic);

			if (user.skillLevlPic != null && user.skillLevlPic.length() > 0)
				urllist.add(user.skillLevlPic);

			if (user.traningCompanyPic != null
					&& user.traningCompanyPic.length() > 0)
				urllist.add(user.traningCompanyPic);

			if (!urllist.isEmpty()) {
				mDownLoadNum = urllist.size();
				mDownLoaditem = 0;
				// The dialog closes only when dismissdislog has counted mDownLoadNum completions,
				// failed downloads included.
				mDialog = ProgressDialog.show(mContext, "", "资料下载中...", false);
				for (final String url : urllist) {
					// Takes the text after the last slash, so ".../a/b.jpg" gives "b.jpg"; it is
					// both the download name and the local file name.
					final String imgname = url.substring(
							url.lastIndexOf("/") + 1, url.length());
					OSSCompletedCallback<GetObjectRequest, GetObjectResult> completedCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
						@Override
						public void onSuccess(GetObjectRequest request,
								GetObjectResult result) {
							InputStream inputStream = result.getObjectContent();
							File file = new File(mContext
									.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
									imgname);
							Bitmap bm = BitmapFactory
									.decodeStream(inputStream);
							if (!file.exists())
								file.delete();
							try {
								file.createNewFile();
								BufferedOutputStream bos = new BufferedOutputStream(
										new FileOutputStream(file));
								// Re-encodes the download as JPEG at quality 80 into the app's
								// pictures folder, then reads that file back to get its bounds and
								// decode it smaller.
								bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
								bos.close();
								inputStream.close();
								FileInputStream temp = new FileInputStream(file);
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeStream(temp, null, options);
								temp.close();
								// downsample by powers of two until both sides fit in size
								int size = 600;
								int i = 0;
								while ((options.outWidth >> i > size)
										|| (options.outHeight >> i > size)) {
									i += 1;
								}

								options.inSampleSize = (int) Math
										.pow(2.0D, i);
								options.inJustDecodeBounds = false;
								Bitmap newbit = BitmapFactory.decodeStream(
										new FileInputStream(file), null,
										options);
								// Rotates by the degree read from the saved file, so the item
								// shows it upright.
								bm = Utils.rotateBitmap(newbit,
										Utils.readPictureDegree(file.getPath()));
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Keeps the remote URL as the item path, so UpLoadFiletoOSS sees the
							// storage host in it and sends the address again without uploading.
							addItemView(bm, url, 1022);
							// Counts on the handler thread, so mDownLoaditem is only incremented
							// there, whether the download succeeded or failed.
							mHandler.post(dismissdislog);
						}

						@Override
						public void onFailure(GetObjectRequest request,
								ClientException clientException,
								ServiceException serviceException) {
							Log.e("", "");
							mHandler.post(dismissdislog);
						}
					};
					HttpUtils.getLock();
					HttpUtils.downloadImageFile(mContext, imgname,
							completedCallback);
				}
			}
		}
	}

	/**
	 * Closes the download dialog on the completion whose count equals mDownLoadNum; with three
	 * URLs it closes on the third.
	 */
	private Runnable dismissdislog = new Runnable() {
		@Override
		public void run() {
			mDownLoaditem += 1;
			if (mDownLoaditem == mDownLoadNum)
				mDialog.dismiss();
		}
	};

	private void setupActionBar() {
		mContext.setActionBarStyle(1006);
		mContext.setActionBarCustomTitle(
				R.string.fragment_settings_input_certification_info);
	}

	private void initBottomRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false);
	}

	private void init(View view) {
		UserInfo userInfo = UserInfo.getInstance(mContext);
		mCertification = Integer.valueOf(userInfo.certification);
		mUploadItemlayout = (LinearLayout) mView
				.findViewById(R.id.setting_certification_upload_itemlayout);
		mUpLoadLayout = (LinearLayout) mView
				.findViewById(R.id.setting_certification_upload_addlayout);
		mRealnameedit = (EditText) view
				.findViewById(R.id.setting_certification_base_edittext);
		mIdcardedit = (EditText) view
				.findViewById(R.id.setting_certification_idcard_edittext);
		mCityedit = (TextView) view
				.findViewById(R.id.setting_certification_city_text);
		mCompanyedit = (EditText) view
				.findViewById(R.id.setting_certification_company_edittext);

		// An already submitted profile is shown read-only, with stored values, no city arrow, no
		// commit button and no add-picture area.
		if (mCertification == 0) {
			mRealnameedit.setClickable(false);
			mRealnameedit.setFocusable(false);
			mRealnameedit.setText(userInfo.realName);
			mIdcardedit.setClickable(false);
			mIdcardedit.setFocusable(false);
			mIdcardedit.setText(userInfo.regNumber);
			mCityedit.setText(userInfo.city);
			ImageView gotoimg = (ImageView) view
					.findViewById(R.id.setting_certification_city_goimg);
			gotoimg.setVisibility(View.GONE);
			mCompanyedit.setClickable(false);
			mCompanyedit.setFocusable(false);
			mCompanyedit.setText(userInfo.company);
			mContext.setActionBarMessageListener(null);
			mContext.setActionBarMessageText(-1);
			mUpLoadLayout.setVisibility(View.GONE);
		} else {
			// Any value other than 0 makes the form editable and shows the commit text, which
			// onClick handles as action_bar_msgbtn.
			RelativeLayout selectcity = (RelativeLayout) mView
					.findViewById(R.id.setting_certification_city_layout);
			mUpLoadLayout.setOnClickListener(this);
			selectcity.setOnClickListener(this);
			mContext.setActionBarMessageListener(this);
			mContext.setActionBarMessageText(R.string.fragment_settings_commit);
		}
	}

	private void UpLoadByAsyncHttpClientPost() {
		// Final so the response handler can write the submitted values back into the same
		// UserInfo.
		final UserInfo userinfo = UserInfo.getInstance(mContext);
		/* 参数设置 */
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.userAuth");
		paramMap.put("sessionKey", userinfo.token);
		paramMap.put("realName", mRealname);
		paramMap.put("regNumber", mIdcard);
		paramMap.put("city", mCity);
		paramMap.put("company", mCompany);
		if (mWorkPic != null && mWorkPic.length() > 0)
			paramMap.put("workPic", mWorkPic);

		if (mSkillLevlPic != null && mSkillLevlPic.length() > 0)
			paramMap.put("skillLevlPic", mSkillLevlPic);

		if (mTraningCompanyPic != null && mTraningCompanyPic.length() > 0)
			paramMap.put("traningCompanyPic", mTraningCompanyPic);
		/* 响应处理 */
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (Utils.DEBUG)
					error.printStackTrace();
				// On failure the dialog closes and the entered values and items stay, so the user
				// can submit again.
				mUpLoadProgressDialog.dismiss();
				Utils.toast(mContext, "提交失败，请重试！");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Writes the submitted values to the local user, sets certification to "0" so init
				// shows the form read-only next time, and saves it.
				userinfo.realName = mRealname;
				userinfo.regNumber = mIdcard;
				userinfo.city = mCity;
				userinfo.company = mCompany;
				userinfo.certification = "0";
				userinfo.workPic = mWorkPic;
				userinfo.skillLevlPic = mSkillLevlPic;
				userinfo.traningCompanyPic = mTraningCompanyPic;
				userinfo.upDataUserInfo();
				mUpLoadProgressDialog.dismiss();
				// Recycles the item bitmaps and drops the list before switching back to
				// mCurrentFragment.
				resetLayoutList();
				mContext.setTransactionFragment(mCurrentFragment);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}

	/**
	 * Called from download callbacks and LoadImageThread; the lock orders these writers, while the
	 * handler reads mBitmap, mImgPath and mPictureModen later on its own thread.
	 */
	private void addItemView(Bitmap bitmap, String path, int moden) {
		synchronized (this) {
			mBitmap = bitmap;
			mImgPath = path;
			mPictureModen = moden;
			if (mUpdataItempos)
				mHandler.sendEmptyMessage(UPDATA_ITEM_MSG);
			else {
				SettingsUploadItemLayout mItemView = new SettingsUploadItemLayout(
						mContext);
				if (mItemList == null)
					mItemList = new ArrayList<SettingsUploadItemLayout>();
				mItemView.setImageBitmap(mBitmap, mImgPath, moden);
				mItemList.add(mItemView);
				// Renumbers every tag so each one equals its item's index in mItemList.
				upDataTag();
				// With certification 0 or above the item gets no callback, so its delete and
				// retake buttons reach nothing here.
				if (mCertification < 0)
					mItemView.setCallBack(this);
				mHandler.sendEmptyMessage(ADD_ITEM_MSG);
			}
		}
	}

	/**
	 * Keeps each tag equal to its list index; it must run after every add or remove, so positions
	 * stay matched to the list.
	 */
	public void upDataTag() {
		for (int i = 0; i < mItemList.size(); i++)
			mItemList.get(i).setTag(i);
	}

	/**
	 * Rebuilds the layout from the list on each add; an empty or null list leaves the layout as it
	 * is.
	 */
	private synchronized void invalidateItem() {
		if (mItemList != null && !mItemList.isEmpty()) {
			mUploadItemlayout.removeAllViewsInLayout();
			mUploadItemlayout.removeAllViews();
			for (SettingsUploadItemLayout layout : mItemList) {
				if (layout != null)
					mUploadItemlayout.addView(layout);
			}
		}
	}

	/**
	 * Recycles the bitmap of each child in the layout, then empties both the layout and the list,
	 * so the next visit starts with no items.
	 */
	private void resetLayoutList() {
		if (mItemList != null && !mItemList.isEmpty()) {
			if (mUploadItemlayout != null) {
				for (int i = 0; i < mUploadItemlayout.getChildCount(); i++) {
					SettingsUploadItemLayout l = (SettingsUploadItemLayout) mUploadItemlayout
							.getChildAt(i);
					l.getBitmap().recycle();
				}
				mUploadItemlayout.removeAllViewsInLayout();
				mUploadItemlayout.removeAllViews();
			}
			mItemList.clear();
			mItemList = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_certification_upload_addlayout:
			// Counts the children shown, not the list, so the limit holds after deletes that
			// removed views.
			if (mUploadItemlayout.getChildCount() < mMaxUpLaodNum) {
				GotoCameraDialog d = new GotoCameraDialog(mContext);
				d.show();
			}
			break;
		case R.id.setting_certification_city_layout:
			final SelectProvinceCityDialog dialog = new SelectProvinceCityDialog(
					mContext, false);
			dialog.setEnterListener(new SelectProvinceCityDialog.OnDialogClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// The chosen text goes both to mCity and to the visible field; checkInPut
					// reads it back from the field.
					mCity = dialog.getSelected();
					mCityedit.setText(dialog.getSelected());
					dialog.dismiss();
				}
			});
			dialog.setCancelListener(new SelectProvinceCityDialog.OnDialogClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();

			break;
		case R.id.action_bar_msgbtn:
			// Any result other than 0 from the network check goes ahead; removing the pending
			// runnable first means taps within 400 ms start just one submission.
			if (HttpUtils.checkNetworkInfo(mContext) != 0) {
				mHandler.removeCallbacks(UpLoadFile);
				mHandler.postDelayed(UpLoadFile, 400);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void OnItemSelect(RelativeLayout layout, int postion, int id) {
		mSelectItem = (SettingsUploadItemLayout) layout;

		switch (id) {
		case R.id.del_btn:
			// Frees the bitmap, removes the view and the list entry, then renumbers the remaining
			// tags.
			mSelectItem.getBitmap().recycle();
			mUploadItemlayout.removeView(layout);
			mItemList.remove(layout);
			upDataTag();
			break;

		case R.id.again_btn:
			// Sets the retake flag and starts the camera with request code 1020; the picture
			// returns in a Bundle and LoadImageThread passes it to addItemView, which replaces
			// this item.
			mUpdataItempos = true;
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(
					MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mContext.createPicturePath()));
			mContext.startActivityForResult(intent, 1020);
			// Records this fragment's class name with the activity before the capture result comes
			// back.
			mContext.setmCurrentFragment(ToCertificationUserFragment.class
					.getName());
			break;

		default:
			break;
		}
	}

	private Runnable UpLoadFile = new Runnable() {
		@Override
		public void run() {
			if (checkInPut()) {
				// A new progress dialog is made for each submission; its visibility later decides
				// whether the form is posted.
				mUpLoadProgressDialog = new UpLoadProgressDialog(mContext);
				mUpLoadProgressDialog.show();
				UpLoadFiletoOSS();
			}
		}
	};

	/**
	 * Copies the fields into the m-prefixed strings, shows the message for the first failing check
	 * only and returns true only when every check passes.
	 */
	private boolean checkInPut() {
		boolean ok = false;
		mRealname = mRealnameedit.getText().toString();
		mIdcard = mIdcardedit.getText().toString();
		mCity = mCityedit.getText().toString();
		mCompany = mCompanyedit.getText().toString();

		GlobalDialog.Maker maker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
		if (mRealname == null || mRealname.length() <= 0) {
			maker.setRemindMessage(R.string.fragment_settings_certification_noname);
			maker.setCancelText("我知道了");
			maker.show();

		} else if (mIdcard == null || mIdcard.length() <= 0) {
			maker.setRemindMessage(R.string.fragment_settings_certification_noidcard);
			maker.setCancelText("我知道了");
			maker.show();

		} else if (mCity == null || mCity.length() <= 0) {
			maker.setRemindMessage(R.string.fragment_settings_certification_nocity);
			maker.setCancelText("我知道了");
			maker.show();
		} else if (mCompany == null || mCompany.length() <= 0) {
			maker.setRemindMessage(R.string.fragment_settings_certification_nocompany);
			maker.setCancelText("我知道了");
			maker.show();
		} else if (!Utils.isRightRealName(mRealname)) {
			maker.setRemindMessage(R.string.fragment_settings_certification_errname);
			maker.setCancelText("我知道了");
			maker.show();
		} else if (!Utils.isRightIdCard(mIdcard)) {
			maker.setRemindMessage(R.string.fragment_settings_certification_idcard_input);
			maker.setCancelText("我知道了");
			maker.show();

		} else if (mCompany.length() > 30) {
			maker.setRemindMessage(R.string.fragment_settings_certification_errcompany);
			maker.setCancelText("我知道了");
			maker.show();

		} else if (mItemList == null || mItemList.isEmpty()) {
			maker.setRemindMessage("请上传证件照片！");
			maker.setCancelText("我知道了");
			maker.show();

		} else
			ok = true;
		return ok;
	}

	/**
	 * Only paths without the OSS host are uploaded; stored pictures keep their address. If the
	 * total size is 0, the dialog closes and nothing is posted. The returned list is always null.
	 */
	private List<String> UpLoadFiletoOSS() {
		List<String> imageURLList = null;
		if (mItemList != null && !mItemList.isEmpty()) {
			mUpItem = 0;
			HttpUtils.getLock();
			mTotalsize = getAllFilesize(mItemList);
			if (mTotalsize == 0) {
				mUpLoadProgressDialog.dismiss();
			} else {
				final UpLaodRunnable runnable = new UpLaodRunnable();
				// Items [local, stored, local] give workPic the first upload result, skillLevlPic
				// the stored address and traningCompanyPic the second upload result.
				mWorkPic = null;
				mSkillLevlPic = null;
				mTraningCompanyPic = null;
				for (int i = 0; i < mItemList.size(); i++) {
					// The loop index is copied so each progress callback reports into its own slot
					// of UpLaodRunnable.
					final int pos = i;
					SettingsUploadItemLayout layout = mItemList.get(i);
					String path = layout.getImagePath();
					int moden = layout.getPictureModen();
					if (!path.contains("oss-cn-beijing.aliyuncs.com")) {
						File file = new File(path);

						OSSProgressCallback<PutObjectRequest> proCallBack = new OSSProgressCallback<PutObjectRequest>() {
							@Override
							public void onProgress(PutObjectRequest request,
									long currentsize, long totalsize) {
								// Records the callback's current size for this item and posts the
								// runnable, which sums all slots on the handler thread.
								runnable.setpos(pos, currentsize);
								mHandler.post(runnable);
							}
						};

						OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
							@Override
							public void onSuccess(PutObjectRequest request,
									PutObjectResult result) {
								// Counts the finished upload for the title, then lets
								// DIALOG_DISMISS check whether progress has reached the total.
								mUpItem += 1;
								mHandler.sendEmptyMessage(DIALOG_DISMISS);

							}

							@Override
							public void onFailure(PutObjectRequest request,
									ClientException clientException,
									ServiceException serviceException) {
								Utils.toast(mContext, "上传失败，请重试！");
								mUpLoadProgressDialog.dismiss();
								// The dialog is closed first, so the DIALOG_DISMISS check finds it
								// hidden and does not post the form.
								mHandler.sendEmptyMessage(DIALOG_DISMISS);
							}
						};

						// The returned string is recorded at once, before the upload ends, so the
						// picture fields are set when the form is posted.
						String Url = HttpUtils.uploadFile(mContext, file, moden, proCallBack,
								completedCallback);
						addURLPath(Url);
					} else
						addURLPath(path);
				}
			}
		}
		return imageURLList;
	}

	private void addURLPath(String url) {
		synchronized (this) {
			if (mWorkPic == null)
				mWorkPic = url;
			else if (mSkillLevlPic == null)
				mSkillLevlPic = url;
			else if (mTraningCompanyPic == null)
				mTraningCompanyPic = url;
		}
	}

	private class UpLaodRunnable implements Runnable {
		/**
		 * Holds one slot per item, stored pictures included, so pos from the loop indexes it
		 * directly; slots of stored pictures stay 0.
		 */
		List<Long> allsize = new ArrayList<Long>(mItemList.size());

		public UpLaodRunnable() {
			for (SettingsUploadItemLayout layout : mItemList) {
				allsize.add(0L);
			}
		}

		/**
		 * Replaces the slot at pos with the latest size; setpos(1, 500) on [0, 0, 0] gives [0,
		 * 500, 0].
		 */
		public void setpos(int pos, long currentsize) {
			synchronized (this) {
				if (allsize.get(pos) != null)
					allsize.remove(pos);
				allsize.add(pos, currentsize);
			}
		}

		@Override
		public void run() {
			// Recomputes the total from scratch on each call, so repeated reports for one file are
			// not counted twice.
			synchronized (this) {
				mCurrentsize = 0;
				for (long c : allsize) {
					mCurrentsize += c;
				}
				mHandler.sendEmptyMessage(DIALOG_UPDATA);
			}
		}
	}

	/**
	 * Only local paths count, each by the bytes available from its stream, and mUpItemNum counts
	 * them; if a file cannot be opened, the sum up to that file is returned.
	 */
	private long getAllFilesize(List<SettingsUploadItemLayout> lis) {
		long allsize = 0;
		mUpItemNum = 0;
		FileInputStream fs = null;
		try {
			for (SettingsUploadItemLayout layout : lis) {
				String path = layout.getImagePath();
				if (!path.contains("oss-cn-beijing.aliyuncs.com")) {
					File f = new File(path);
					fs = new FileInputStream(f);
					allsize += fs.available();
					fs.close();
					mUpItemNum++;
				}
			}
		} catch (FileNotFoundException e) {
			if (fs != null)
				try {
					fs.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			e.printStackTrace();
		} catch (IOException e) {
			if (fs != null)
				try {
					fs.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			e.printStackTrace();
		}
		return allsize;
	}

	/**
	 * mCurrentFragment is the fragment shown again after a successful submission or a back press.
	 */
	public void setCurrentFragment(Fragment fragment) {
		mCurrentFragment = fragment;
	}

	@Override
	public boolean onBackPressed() {
		resetLayoutList();
		if (isVisible()) {
			mContext.setTransactionFragment(mCurrentFragment);
			return true;
		}
		return false;
	}

	/**
	 * Offers gallery or camera, with request codes 1021 and 1020; the activity is expected to
	 * deliver the chosen picture path back through setNewBundle.
	 */
	private class GotoCameraDialog extends Dialog implements View.OnClickListener {
		private Button cameraupload;
		private Button localupload;
		private Intent intent;

		public GotoCameraDialog(Context context) {
			super(context, R.style.GotoCameraDialog);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.goto_camer_dialog_layout);
			localupload = (Button) findViewById(R.id.localupload_btn);
			cameraupload = (Button) findViewById(R.id.cameraupload_btn);
			localupload.setOnClickListener(this);
			cameraupload.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.localupload_btn:
				intent = new Intent();
				intent.setData(Uri.parse("content://media/internal/images/media"));
				intent.setAction(Intent.ACTION_PICK);
				mContext.startActivityForResult(Intent.createChooser(intent,
						"Select Picture"), 1021);
				break;
			case R.id.cameraupload_btn:
				intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(mContext.createPicturePath()));
				mContext.startActivityForResult(intent, 1020);

				break;
			default:
				break;
			}
			// Runs for every click, including unknown ids, so the fragment name is recorded and
			// the dialog always closes.
			mContext.setmCurrentFragment(ToCertificationUserFragment.class
					.getName());
			dismiss();
		}
	}

	private class LoadImageThread extends Thread {
		private String mPath = null;
		private int moden = -1;
		private Bundle bundle;

		public LoadImageThread(Bundle b) {
			bundle = b;
		}

		@Override
		public void run() {
			// mPath starts null, so a new thread takes the Bundle branch and reads the path and
			// mode from it.
			if (mPath != null) {
				mImgPath = mPath;
			} else {
				if (bundle == null)
					return;
				// A Bundle without "picture_path" leaves mPath null, and nothing is added.
				mPath = bundle.getString("picture_path", null);
				moden = bundle.getInt("picture_moden", 1021);
			}
			if (mPath != null) {
				File file = new File(mPath);
				// A missing file adds nothing; an IOException while reading closes the stream and
				// also adds nothing.
				if (file.exists()) {
					FileInputStream temp = null;
					try {
						temp = new FileInputStream(file);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(temp, null, options);
						temp.close();
						int size = 600;
						int i = 0;
						while ((options.outWidth >> i > size)
								|| (options.outHeight >> i > size)) {
							i += 1;
						}

						temp = new FileInputStream(file);
						options.inSampleSize = (int) Math.pow(2.0D, i);
						options.inJustDecodeBounds = false;
						Bitmap newbit = BitmapFactory.decodeStream(temp, null,
								options);
						Bitmap bitmap1 = Utils.rotateBitmap(newbit,
								Utils.readPictureDegree(mPath));
						// Passes a cropped copy of the rotated bitmap, so the item shows the
						// cropped image while its path still points to the full file that is
						// uploaded.
						addItemView(Utils.imageCrop(bitmap1), mPath,
								moden);
					} catch (IOException e) {
						if (temp != null)
							try {
								temp.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						e.printStackTrace();
					}
				}
			}
			super.run();
		}
	}

}
