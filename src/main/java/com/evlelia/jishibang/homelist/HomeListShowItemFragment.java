/*
 * Shows the detail of the document whose id arrives in the "fileId" argument. onCreateView sets
 * the host's action bar and radio groups and, when there is an id and a network, posts a detail
 * request. Its callback parses the "file" object and sends SHOW_FILE to mHandler, which fills the
 * text views and starts the image download when an attachment path exists. The image callback
 * sends SHOW_IMAGE and failures send LOAD_FAIL, which both hide the progress bar. Replies for
 * another id are dropped, and the handler ignores messages once the view is gone.
 */
package com.evlelia.jishibang.homelist;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.OnImageDownFilsh;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资料详情：标题、车型、类型、标签和图片
 */
public class HomeListShowItemFragment extends BackHandledFragment {

	/**
	 * The host must be MechanicalEngineerHelperActivity, or the cast in onCreateView throws.
	 */
	private MechanicalEngineerHelperActivity mContext;
	private View mView;
	private TextView mTitleText;
	private TextView mCarText;
	private TextView mTypeText;
	private TextView mLabelsText;
	private ImageView mImageView;
	private ProgressBar mProgressBar;

	/**
	 * The id on screen now; each callback compares its own captured id against it.
	 */
	private String mFileId = null;
	/**
	 * Written by the image callback and read when SHOW_IMAGE is handled; stays null if the
	 * download fails.
	 */
	private Bitmap mBitmap = null;

	private static final int SHOW_FILE = 0;
	private static final int SHOW_IMAGE = 1;
	private static final int LOAD_FAIL = 2;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that come after onDestroyView or after the fragment leaves the activity are
			// dropped, so stale views are never touched.
			if (mView == null || !isAdded()) {
				return;
			}
			switch (msg.what) {
			case SHOW_FILE:
				showFile((JSONObject) msg.obj);
				break;
			case SHOW_IMAGE:
				mProgressBar.setVisibility(View.GONE);
				if (mBitmap != null) {
					mImageView.setImageBitmap(mBitmap);
					mImageView.setVisibility(View.VISIBLE);
				}
				break;
			case LOAD_FAIL:
				mProgressBar.setVisibility(View.GONE);
				Utils.toast(mContext, "连接失败");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		mContext = (MechanicalEngineerHelperActivity) getActivity();
		mView = inflater.inflate(R.layout.home_list_show_item_fragment, container, false);
		mTitleText = (TextView) mView.findViewById(R.id.show_item_title);
		mCarText = (TextView) mView.findViewById(R.id.show_item_car);
		mTypeText = (TextView) mView.findViewById(R.id.show_item_type);
		mLabelsText = (TextView) mView.findViewById(R.id.show_item_labels);
		mImageView = (ImageView) mView.findViewById(R.id.show_item_img);
		mProgressBar = (ProgressBar) mView.findViewById(R.id.show_item_progress);

		setupActionBar();
		initRadioGroup();

		// Cleared so that a rebuilt view does not show a bitmap from an earlier load.
		mBitmap = null;
		mFileId = getArguments() != null ? getArguments().getString("fileId") : null;
		// A result of 0 from checkNetworkInfo means no request is made, and only the progress bar
		// is hidden.
		if (mFileId != null && HttpUtils.checkNetworkInfo(mContext) != 0) {
			getFileDetail(mFileId);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
		return mView;
	}

	@Override
	public void onDestroyView() {
		mView = null;
		super.onDestroyView();
	}

	private void setupActionBar() {
		mContext.setActionBarStyle(1005);
		mContext.setActionBarCustomTitle(R.string.fragment_file_detail);
	}

	private void initRadioGroup() {
		// This page hides the host's bottom radio group.
		mContext.setBottomRadioGroupVisible(this, false);
		mContext.setTopRadioGroupModen(1014);
	}

	/**
	 * 获取资料详情
	 */
	private void getFileDetail(final String fileId) {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "jsb.api.getFileDetail");
		paramMap.put("fileId", fileId);
		// The session key is added only for a logged-in user.
		if (Utils.getUserLogInStatus(mContext)) {
			paramMap.put("sessionKey", UserInfo.getInstance(mContext).token);
		}

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A reply for a document opened earlier is dropped.
				if (!fileId.equals(mFileId)) {
					return;
				}
				// A reply rejected by allowClient, or one with no "file" object, ends in
				// LOAD_FAIL.
				if (HttpUtils.allowClient(responseBody)) {
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						mHandler.obtainMessage(SHOW_FILE, jsonObject.getJSONObject("file")).sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(LOAD_FAIL);
					}
				} else {
					mHandler.sendEmptyMessage(LOAD_FAIL);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failure for a document no longer shown is ignored.
				if (fileId.equals(mFileId)) {
					mHandler.sendEmptyMessage(LOAD_FAIL);
				}
			}
		};

		HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
	}

	private void showFile(JSONObject file) {
		mTitleText.setText(Html.fromHtml(file.optString("title")));
		// Joins the three car fields with spaces; a missing key reads as an empty string.
		mCarText.setText(file.optString("carBrand") + " " + file.optString("carFamily") + " "
				+ file.optString("carType"));
		mTypeText.setText(file.optString("fileType"));
		mLabelsText.setText(file.optString("labels"));

		String attachDir = file.optString("attachDir");
		// optString returns an empty string when the key is missing, so this one check covers an
		// absent path.
		if (attachDir.length() > 0) {
			// Captures the id at request time to compare when the download finishes.
			final String fileId = mFileId;
			HttpUtils.getImageBitmapFromeOSS(mContext, R.dimen.show_item_img_width, attachDir, new OnImageDownFilsh() {
				@Override
				public void done(int pos, File f, Bitmap bitmap, Exception err) {
					if (!fileId.equals(mFileId)) {
						return;
					}
					if (err == null && bitmap != null) {
						mBitmap = bitmap;
					}
					// Sent even when the download fails, so the progress bar is always hidden.
					mHandler.sendEmptyMessage(SHOW_IMAGE);
				}

				@Override
				public void allDone(Exception err) {
				}
			});
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returning false leaves the back press to the activity's default handling.
		return false;
	}
}
