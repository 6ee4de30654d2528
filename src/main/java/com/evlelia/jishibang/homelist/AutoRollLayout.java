/*
 * Fills itself with one ImageView showing the picture at mCurrent. A runnable on the main-thread
 * handler moves to the next picture every three seconds, wrapping to the first, and posts itself
 * again. updateRolling removes any pending run before posting a new one, and it posts only while
 * auto roll is allowed and the view is attached, so at most one run is queued.
 */
package com.evlelia.jishibang.homelist;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a row of pictures one at a time; with auto roll allowed it moves to the next picture
 * every few seconds while it is attached to a window.
 */
public class AutoRollLayout extends FrameLayout {
	private static final long ROLL_DELAY = 3000;

	private ImageView mImageView;
	/**
	 * Starts empty so length checks work before setDrawRes is called.
	 */
	private int[] mDrawRes = new int[0];
	private int mCurrent;
	private boolean mAllowAutoRoll;
	private boolean mAttached;
	private Handler mHandler = new Handler();

	private Runnable mRollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDrawRes.length > 0) {
				// Wraps around: with three pictures, current index 2 gives (2 + 1) % 3 = 0.
				showPicture((mCurrent + 1) % mDrawRes.length);
			}
			// Posted again even with no pictures, so rolling resumes once pictures are set.
			mHandler.postDelayed(this, ROLL_DELAY);
		}
	};

	public AutoRollLayout(Context context) {
		this(context, null);
	}

	public AutoRollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setDrawRes(int[] drawableResIds) {
		mDrawRes = drawableResIds;
		// An empty array leaves the picture already shown in place.
		if (mDrawRes.length > 0) {
			showPicture(0);
		}
	}

	public void setAllowAutoRoll(boolean allow) {
		mAllowAutoRoll = allow;
		updateRolling();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
		updateRolling();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The flag is cleared before updateRolling, so the pending run is removed and not posted
		// again.
		mAttached = false;
		updateRolling();
		super.onDetachedFromWindow();
	}

	private void updateRolling() {
		// Removing first keeps repeated calls from queuing a second runnable.
		mHandler.removeCallbacks(mRollRunnable);
		if (mAllowAutoRoll && mAttached) {
			mHandler.postDelayed(mRollRunnable, ROLL_DELAY);
		}
	}

	private void showPicture(int index) {
		mCurrent = index;
		mImageView.setImageResource(mDrawRes[index]);
	}
}
