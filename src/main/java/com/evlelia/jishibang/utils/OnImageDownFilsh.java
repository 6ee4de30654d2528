package com.evlelia.jishibang.utils;

import java.io.File;

import android.graphics.Bitmap;

/**
 * Callback of HttpUtils.getImageBitmapFromeOSS: done once per picture (pos = its index in the
 * address list), then allDone once.
 */
public interface OnImageDownFilsh {

	void done(int pos, File file, Bitmap bitmap, Exception err);

	void allDone(Exception err);
}
