package com.evlelia.jishibang.homelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A layout holding a refreshable view. Pulling the view down past its top shows the header
 * indicator; releasing it far enough enters the refreshing state and calls onRefresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_RESET = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/** The header row given to the refreshable view; collapses to no height when idle. */
	protected FrameLayout mHeaderLayout;
	private TextView mHeaderText;
	private T mRefreshableView;
	private OnRefreshListener mOnRefreshListener;
	private int mState = STATE_RESET;
	private boolean mPulling;
	private float mStartY;
	private int mReleaseDistance;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mReleaseDistance = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setVisibility(View.GONE);
		mHeaderLayout = new FrameLayout(context);
		mHeaderLayout.addView(mHeaderText, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Creates the refreshable view and gives it mHeaderLayout as its header. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a pull down may start. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		setState(STATE_RESET, 0);
	}

	/**
	 * Called by the refreshable view with each touch event it receives.
	 * @return true while the gesture is a pull: the view then does not take it as a scroll
	 */
	protected boolean onPullTouchEvent(MotionEvent ev) {
		if (mState == STATE_REFRESHING) {
			return false;
		}
		boolean pulled = mState == STATE_PULL || mState == STATE_RELEASE;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPulling = isReadyForPull();
			mStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling) {
				// a scroll that reaches the top starts the pull from here
				mPulling = isReadyForPull();
				mStartY = ev.getY();
				break;
			}
			int distance = (int) ((ev.getY() - mStartY) / 2);
			if (distance <= 0) {
				setState(STATE_RESET, 0);
				mPulling = isReadyForPull();
				mStartY = ev.getY();
			} else {
				setState(distance >= mReleaseDistance ? STATE_RELEASE : STATE_PULL, distance);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			if (mState == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				setState(STATE_REFRESHING, mReleaseDistance);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else {
				setState(STATE_RESET, 0);
			}
			break;
		}
		return pulled || mState == STATE_PULL || mState == STATE_RELEASE;
	}

	private void setState(int state, int headerHeight) {
		mState = state;
		switch (state) {
		case STATE_PULL:
			mHeaderText.setText("下拉刷新");
			break;
		case STATE_RELEASE:
			mHeaderText.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			mHeaderText.setText("正在刷新...");
			break;
		}
		ViewGroup.LayoutParams lp = mHeaderText.getLayoutParams();
		lp.height = headerHeight;
		mHeaderText.setLayoutParams(lp);
		mHeaderText.setVisibility(headerHeight > 0 ? View.VISIBLE : View.GONE);
	}
}
