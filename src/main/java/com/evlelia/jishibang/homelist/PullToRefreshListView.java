package com.evlelia.jishibang.homelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh list. Its ListView carries exactly one header row: the refresh indicator.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		// the attributes carry this view's id; the inner list gets its own
		lv.setId(android.R.id.list);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		lv.addHeaderView(mHeaderLayout, null, false);
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lv = getRefreshableView();
		// the header row (position 0) has no height while idle: a list at its top may show row 1 first
		if (lv.getFirstVisiblePosition() > 1) {
			return false;
		}
		View first = lv.getChildAt(0);
		return first == null || first.getTop() >= lv.getListPaddingTop();
	}

	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if (onPullTouchEvent(ev)) {
				// the list sees a pull as a cancelled touch, so it neither scrolls nor ends a scroll
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// an empty view that is in no layout yet is shown in place of the list
			if (emptyView.getParent() == null) {
				PullToRefreshListView.this.addView(emptyView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
			setEmptyViewInternal(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
