/*
 * Shows a modal dialog in one of three layouts, configured through the nested Maker. Maker's
 * constructor picks the style, clears every static field and creates the dialog; its setters then
 * fill those static fields, and show() builds the layout in onCreate and applies them. Because the
 * configuration lives in static fields, all instances share it, so creating a new Maker wipes
 * whatever an earlier one set. A click on any wired button dismisses the dialog and then calls the
 * listener stored for that button.
 */
package com.evlelia.jishibang.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlelia.jishibang.R;

public class GlobalDialog extends Dialog implements View.OnClickListener {
	public static final int STYLE_AWAIT_AUDIT = 0;// 等待审核风格
	public static final int STYLE_REMIND_MESSAGE = 1;// 提示风格
	public static final int STYLE_GOTO_CAMER = 2;// 跳转到相机风格

	/**
	 * Static, so the values set by the most recent Maker are the ones every GlobalDialog reads in
	 * onCreate and show.
	 */
	private static Context mContext;
	private static int mStyle;
	private static Bitmap image = null;// 对话框中的图片
	private static String message = null;// 消息提示语
	private static String enterText = null;
	private static String cancelText = null;
	private static View.OnClickListener enterListener = null;
	private static View.OnClickListener cancelListener = null;
	private static View.OnClickListener localuploadListener = null;
	private static View.OnClickListener camerauploadListener = null;

	private TextView mMessage;
	private Button mEnter;
	private Button mCancel, mLocalUpload, mCameraUpload;
	private ImageView mImage;

	@Override
	public void onClick(View v) {
		// Dismisses before dispatching, so the listener runs with this dialog already closed; when
		// no listener is stored, the click only closes the dialog.
		dismiss();
		switch (v.getId()) {
		case R.id.ok_btn:
			if (enterListener != null)
				enterListener.onClick(v);
			break;
		case R.id.cancel_btn:
			if (cancelListener != null)
				cancelListener.onClick(v);
			break;
		case R.id.cameraupload_btn:
			if (camerauploadListener != null)
				camerauploadListener.onClick(v);
			break;
		case R.id.localupload_btn:
			if (localuploadListener != null)
				localuploadListener.onClick(v);
			break;
		}
	}

	/**
	 * Private, so instances come only from Maker, which sets mStyle before this runs.
	 */
	private GlobalDialog(Context context) {
		super(context, R.style.GlobalDialog);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dialog calls onCreate during the first show(), so the layout follows whatever mStyle is
		// at that moment.
		switch (mStyle) {
		case STYLE_AWAIT_AUDIT:
			setContentView(R.layout.global_dialog_await_audit_layout);
			mMessage = (TextView) findViewById(R.id.message_text);
			mImage = (ImageView) findViewById(R.id.dialog_img);
			break;
		case STYLE_REMIND_MESSAGE:
			setContentView(R.layout.global_dialog_message_layout);
			mMessage = (TextView) findViewById(R.id.message_text);
			break;
		case STYLE_GOTO_CAMER:
			setContentView(R.layout.goto_camer_dialog_layout);
			mLocalUpload = (Button) findViewById(R.id.localupload_btn);
			mCameraUpload = (Button) findViewById(R.id.cameraupload_btn);
			break;
		}
		// Looked up after the switch for every style, since the message layouts share these button
		// ids.
		mEnter = (Button) findViewById(R.id.ok_btn);
		mCancel = (Button) findViewById(R.id.cancel_btn);

	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void show() {
		// super.show() comes first because on the first call it triggers onCreate, which finds the
		// views used below.
		super.show();
		switch (mStyle) {
		case STYLE_AWAIT_AUDIT:
			mImage.setImageBitmap(image);
		// There is no break above, so the await-audit style sets its image and then runs the
		// message setup it shares with the remind style.
		case STYLE_REMIND_MESSAGE:
			// Both buttons start hidden, and each is shown only if its text was set; for example,
			// setting only the enter text leaves a single visible ok button.
			mEnter.setVisibility(View.GONE);
			mCancel.setVisibility(View.GONE);

			mMessage.setText(message);
			if (enterText != null) {
				mEnter.setVisibility(View.VISIBLE);
				mEnter.setText(enterText);
				mEnter.setOnClickListener(this);
			}
			if (cancelText != null) {
				mCancel.setVisibility(View.VISIBLE);
				mCancel.setText(cancelText);
				mCancel.setOnClickListener(this);
			}
			break;
		case STYLE_GOTO_CAMER:
			// This style wires only the two upload buttons; enter and cancel get no click listener
			// here.
			mLocalUpload.setOnClickListener(this);
			mCameraUpload.setOnClickListener(this);
			break;
		}
	}

	/**
	 * 构造器
	 * 
	 */
	public static class Maker {
		GlobalDialog mDialog;

		/**
		 * Clears every static field so nothing carries over from an earlier dialog, then creates
		 * the dialog; call the setters before show().
		 */
		public Maker(Context context, int sytle) {
			mContext = context;
			mStyle = sytle;
			mDialog = new GlobalDialog(context);
			image = null;
			message = null;
			enterText = null;
			cancelText = null;
			enterListener = null;
			cancelListener = null;
			localuploadListener = null;
			camerauploadListener = null;
		}

		public void setRemindMessage(String msg) {
			message = msg;
		}

		public void setDialogImageBitmap(Bitmap bitmap) {
			image = bitmap;
		}

		/**
		 * The resource string is resolved at call time through the Context given to this Maker.
		 */
		public void setRemindMessage(int msgId) {
			message = mContext.getString(msgId);
		}

		public void setEnterText(String text) {
			enterText = text;
		}

		public void setEnterText(int textId) {
			enterText = mContext.getString(textId);
		}

		public void setCancelText(String text) {
			cancelText = text;
		}

		public void setCancelText(int textId) {
			cancelText = mContext.getString(textId);
		}

		public void setEnterListener(View.OnClickListener Listener) {
			enterListener = Listener;
		}

		public void setCancelListener(View.OnClickListener Listener) {
			cancelListener = Listener;
		}

		public void setCameraUploadListener(View.OnClickListener Listener) {
			camerauploadListener = Listener;
		}

		public void setLocalUploadListener(View.OnClickListener Listener) {
			localuploadListener = Listener;
		}

		/**
		 * Uses cancel() rather than dismiss(), so any cancel listener on the Dialog fires before
		 * it closes.
		 */
		public void dismiss() {
			mDialog.cancel();
		}

		public void show() {
			mDialog.show();
		}

		public boolean isShowing() {
			return mDialog == null ? false : mDialog.isShowing();
		}
	}
}
