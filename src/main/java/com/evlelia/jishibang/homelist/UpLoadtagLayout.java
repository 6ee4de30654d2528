/*
 * Provides one tag input row. The constructor inflates a layout that holds an EditText and a
 * delete button, then loads a hint array. setTag picks the EditText hint from that array by the
 * row's Integer tag, and a delete click reports the same tag as the position to a registered
 * callback. An Integer tag must be set before the delete button is clicked, because both setTag
 * and onClick cast the tag to Integer.
 */
package com.evlelia.jishibang.homelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evlelia.jishibang.R;

/**
 * 上传标签输入项
 */
public class UpLoadtagLayout extends RelativeLayout implements View.OnClickListener {

	public interface OnItemClickCallBack {
		/**
		 * 
		 * @param view
		 *            被点击的标签项
		 * @param pos
		 *            标签项的位置
		 * @param id
		 *            被点击控件的id
		 */
		public void OnItemClick(RelativeLayout view,int pos,int id);
	}

	private Context mContext;
	/* 用于回调的接口 */
	private OnItemClickCallBack mCallBack;
	private ImageButton mDelete;
	private String[] mTagHit;//提示内容
	private EditText mEditText;

	public UpLoadtagLayout(Context context) {
		super(context);

		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.up_load_image_tag_item, this);
		mDelete = (ImageButton) findViewById(R.id.upload_delete_iv);
		mDelete.setOnClickListener(this);
		// setTag looks up hints here by position, so the array length limits which tag values can
		// be used.
		mTagHit = context.getResources().getStringArray(R.array.up_load_tag_lis);
		mEditText = (EditText) findViewById(R.id.edittext);

	}

	/**
	 * 注册一个回调函数
	 */
	public void setOnItemClickCallBack(OnItemClickCallBack callback) {
		mCallBack = callback;
	}

	@Override
	public void setTag(Object tag) {
		// The tag must be an Integer inside the hint array's range. For example, tag 2 shows the
		// third hint. A null or non-Integer tag throws before super.setTag, so the tag is then not
		// stored.
		int postion =(Integer) tag;
		mEditText.setHint(mTagHit[postion]);
		super.setTag(tag);
	}

	public String getInput(){
		return mEditText.getText().toString();
	}
	@Override
	public void onClick(View v){
		
		switch (v.getId()) {		
		case R.id.upload_delete_iv:
			// If no callback is registered, delete clicks do nothing.
			if(mCallBack != null)
				mCallBack.OnItemClick(this, (Integer)this.getTag(), R.id.upload_delete_iv);
			break;
	    default:
	        break;
		}
		
	}
	
}
