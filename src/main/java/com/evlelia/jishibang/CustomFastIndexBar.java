/*
 * Draws the 26 letters A to Z in equal cells down the view, each centred in its cell, and turns a
 * touch's height into the letter under it. A press or drag calls the listener only when the finger
 * enters a different letter than the last one reported, and lifting or cancelling clears that
 * memory.
 */
package com.evlelia.jishibang;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A column of the letters A-Z; touching it reports the letter under the finger each time it
 * changes.
 */
public class CustomFastIndexBar extends View {
	/**
	 * The cell count comes from this string's length, so a cell is one twenty-sixth of the view
	 * height.
	 */
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public interface OnCharSelectedListener {
		void onCharSelected(char c);
	}

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnCharSelectedListener mListener;
	private int mLastIndex = -1;

	public CustomFastIndexBar(Context context) {
		this(context, null);
	}

	public CustomFastIndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		// A 12sp text size converted to pixels, so letters follow the user's font scale.
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnCharSelectedListener(OnCharSelectedListener l) {
		mListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellHeight = (float) getHeight() / LETTERS.length();
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length(); i++) {
			// Centres each letter's baseline in its cell: with cellHeight 20, ascent -11 and
			// descent 3, row 0 gets 10 - (-8)/2 = 14.
			float y = cellHeight * i + cellHeight / 2 - (fm.ascent + fm.descent) / 2;
			canvas.drawText(LETTERS.substring(i, i + 1), x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Maps the touch height to a cell: with a height of 520, y = 130 gives 130 / 520 * 26
			// = 6.5, so index 6, letter G.
			int index = (int) (event.getY() / getHeight() * LETTERS.length());
			// A drag can leave the view above or below, so the index is clamped to 0..25.
			index = Math.max(0, Math.min(LETTERS.length() - 1, index));
			if (index != mLastIndex) {
				mLastIndex = index;
				if (mListener != null) {
					mListener.onCharSelected(LETTERS.charAt(index));
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing the last index lets the next press report a letter even if it is the one
			// touched before.
			mLastIndex = -1;
			break;
		}
		// Returning true for ACTION_DOWN is what lets this view receive the MOVE and UP events
		// that follow.
		return true;
	}
}
