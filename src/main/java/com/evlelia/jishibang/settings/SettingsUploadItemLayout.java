/*
 * A custom row view for one uploaded picture. It inflates a layout holding an image and two
 * buttons, keeps the bitmap, its file path and a mode value, and forwards a click on either button
 * to a registered callback. The callback receives the row, its Integer tag and the clicked
 * button's id, so the owner tells delete from retry by that id.
 */
package com.evlelia.jishibang.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlelia.jishibang.R;

public class SettingsUploadItemLayout extends RelativeLayout implements View.OnClickListener{

	private Context mContext;
	private Button mAgainbtn;
	private Button mDeletebtn;
	private ImageView mImageView;
	private OnItemSelectCallBack mOnItemSelectCallBack = null;
	
	private Bitmap mBitmap;
	private String mImagePath;
	private int mModen;
	
	
	
	public SettingsUploadItemLayout(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.to_certification_user_upload_itemlayout, this);
		mDeletebtn = (Button) findViewById(R.id.del_btn);
		mAgainbtn = (Button) findViewById(R.id.again_btn);
		mImageView = (ImageView) findViewById(R.id.imageView);
		mDeletebtn.setOnClickListener(this);
		mAgainbtn.setOnClickListener(this);
	}
	
	public void setCallBack(OnItemSelectCallBack callBack){
		mOnItemSelectCallBack = callBack;
	}
	
	public ImageView getImageView(){
		return mImageView;
	}

	@Override
	public void onClick(View v) {
		if(mOnItemSelectCallBack != null){
			// The owner must set the tag to an Integer before any click, because a null tag fails
			// on unboxing. Without a callback, clicks are dropped.
			mOnItemSelectCallBack.OnItemSelect(SettingsUploadItemLayout.this ,(Integer) this.getTag(), v.getId());
		}
	}
	
	public interface OnItemSelectCallBack{
		
		void OnItemSelect(RelativeLayout itemLayout, int tag, int viewId);
		
	}
	
	public void setImageBitmap(Bitmap b , String imgpath, int moden){
		// The bitmap held until now is recycled before the new one is stored, so the caller must
		// not draw the old bitmap after this call.
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
		
		mImagePath = imgpath;
		mBitmap = b;
		mModen = moden;
		mImageView.setImageBitmap(b);
	}
	
	public int getPictureModen(){
		return mModen;
	}
	
	public String getImagePath(){
		return mImagePath;
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}
}
