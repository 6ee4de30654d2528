/*
 * Draws progress as a ring: a light grey full circle, an arc from the top for the part done, and
 * the whole percentage in the middle. setMax and setProgress only store a value and ask for a
 * redraw. onDraw works everything out again from the current view size on each pass, reusing one
 * Paint whose style, width and colour it sets before each shape.
 */
package com.evlelia.jishibang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress: a grey circle, a coloured arc for the done part and the percentage
 * in the middle.
 */
public class RoundProgressBar extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	private float mRingWidth;
	private int mMax = 100;
	private int mProgress;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The ring width and text size are given in dp and turned into pixels with the display
		// density, so 5 and 16 become 10 and 32 at density 2.
		mRingWidth = 5 * density;
		mPaint.setTextSize(16 * density);
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Half the stroke is taken off so the ring stays inside the smaller side: a 100x80 view at
		// density 2 has a 10 px ring and radius 40 - 5 = 35.
		float radius = Math.min(cx, cy) - mRingWidth / 2;

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRingWidth);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, radius, mPaint);

		// Integer arithmetic drops the fraction, so 37 of 50 shows 74; a max of zero or below
		// shows 0% instead of dividing by zero.
		int percent = mMax > 0 ? mProgress * 100 / mMax : 0;
		mPaint.setColor(0xffff8809);
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// -90 starts the arc at twelve o'clock and a positive sweep runs clockwise, so 74% sweeps
		// 266.4 degrees.
		canvas.drawArc(mOval, -90, 360f * percent / 100, false, mPaint);

		// The stroke style from the ring would outline the text, so the paint goes back to fill
		// before drawing it.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(0);
		String text = percent + "%";
		float textWidth = mPaint.measureText(text);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Font ascent is negative, so taking off half of ascent plus descent moves the baseline
		// down far enough to centre the text on cy.
		canvas.drawText(text, cx - textWidth / 2, cy - (fm.ascent + fm.descent) / 2, mPaint);
	}
}
