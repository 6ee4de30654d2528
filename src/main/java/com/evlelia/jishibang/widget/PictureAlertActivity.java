/*
 * Shows one picture, read from the file path in the "image_path" extra and shrunk to suit the
 * screen, and closes on a tap. onCreate wires the taps and passes the path to decodePicture, which
 * reads only the image size first and then decodes at a power-of-two reduction.
 */
package com.evlelia.jishibang.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.evlelia.jishibang.R;

/**
 * 大图显示，点击关闭
 */
public class PictureAlertActivity extends Activity implements View.OnClickListener {

	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_alert_activity);
		mImageView = (ImageView) findViewById(R.id.picture_alert_iv);
		mImageView.setOnClickListener(this);
		// The image and the layout around it both finish the activity, so a tap on the picture or
		// beside it closes it.
		findViewById(R.id.picture_alert_layout).setOnClickListener(this);

		String path = getIntent().getStringExtra("image_path");
		// With no path the image view stays empty and the screen still closes on a tap.
		if (path != null) {
			mImageView.setImageBitmap(decodePicture(path));
		}
	}

	/**
	 * 按屏幕大小缩小读入图片
	 */
	private Bitmap decodePicture(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int sample = 1;
		// Doubles the sample while one more halving still reaches the screen width or height, up
		// to 64; a 4000x3000 file on a 1080x1920 screen gets 2, since 4000/2 = 2000 >= 1080 but
		// 1000 < 1080 and 750 < 1920, and decodes to 2000x1500.
		while (sample < 64 && (options.outWidth / (sample * 2) >= dm.widthPixels
				|| options.outHeight / (sample * 2) >= dm.heightPixels)) {
			sample *= 2;
		}
		// The bounds pass left no pixels, so the same options are switched back to a real decode
		// at the chosen sample.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
