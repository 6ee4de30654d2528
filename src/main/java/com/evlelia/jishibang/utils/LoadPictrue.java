package com.evlelia.jishibang.utils;

import java.io.File;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.evlelia.jishibang.R;

/**
 * Loads an avatar from OSS into a list row's image view.
 */
public class LoadPictrue {

	/**
	 * Sets the picture at url on the view (on the main thread) once it has arrived, unless the
	 * view was given another address in the meantime (a recycled row).
	 */
	public void getPicture(final String url, final ImageView view) {
		view.setTag(url);
		HttpUtils.getImageBitmapFromeOSS(view.getContext(), R.dimen.question_create_user_img_height, url,
				new OnImageDownFilsh() {
					@Override
					public void done(int pos, File file, final Bitmap bitmap, Exception err) {
						if (err == null && bitmap != null) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (url.equals(view.getTag())) {
										view.setImageBitmap(bitmap);
									}
								}
							});
						}
					}

					@Override
					public void allDone(Exception err) {
					}
				});
	}
}
