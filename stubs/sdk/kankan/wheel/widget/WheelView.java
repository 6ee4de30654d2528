// Stand-in for Android-wheel (kankan.wheel.widget) WheelView: a vertical list of visibleItems rows showing the
// adapter's items around the current one (the current one in the middle, selected; the others dimmed). A vertical
// drag or fling moves the current item by the rows passed, a tap on a row makes it current; scrolling listeners hear
// of the start and end of each move, changing listeners of each change.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
	private int visibleItems = 5;
	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downY;
	private float rowHeight;
	private int downItem;
	private boolean dragging;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		rebuild();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	// an index outside the adapter's items is ignored
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		rebuild();
		for (OnWheelChangedListener listener : new ArrayList<>(changingListeners))
			listener.onChanged(this, old, index);
	}

	private void rebuild() {
		removeAllViews();
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0)
			return;
		int first = currentItem - visibleItems / 2;
		for (int i = first; i < first + visibleItems; i++) {
			View row;
			if (i >= 0 && i < count) {
				row = viewAdapter.getItem(i, null, this);
				row.setSelected(i == currentItem);
				row.setAlpha(i == currentItem ? 1f : 0.5f);
			} else {
				// an empty row of the same height keeps the current item in the middle
				row = viewAdapter.getItem(0, null, this);
				row.setVisibility(INVISIBLE);
			}
			addView(row);
		}
	}

	private void moveTo(int index) {
		int count = viewAdapter.getItemsCount();
		setCurrentItem(Math.max(0, Math.min(count - 1, index)));
	}

	private void notifyScrollingStarted() {
		for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners))
			listener.onScrollingStarted(this);
	}

	private void notifyScrollingFinished() {
		for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners))
			listener.onScrollingFinished(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null || getChildCount() == 0)
			return super.onTouchEvent(event);
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			rowHeight = Math.max(1, getChildAt(0).getHeight());
			downItem = currentItem;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = downY - event.getY();
			if (!dragging && Math.abs(dy) > touchSlop) {
				dragging = true;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				notifyScrollingStarted();
			}
			if (dragging)
				moveTo(downItem + Math.round(dy / rowHeight));
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getYVelocity();
				// a fling runs on for the rows a quarter of a second covers at its speed
				if (Math.abs(velocity) > minFlingVelocity)
					moveTo(currentItem - Math.round(velocity / 4 / rowHeight));
			} else {
				for (int row = 0; row < getChildCount(); row++) {
					View child = getChildAt(row);
					int target = currentItem - visibleItems / 2 + row;
					if (event.getY() >= child.getTop() && event.getY() < child.getBottom()
							&& target != currentItem && target >= 0 && target < viewAdapter.getItemsCount()) {
						notifyScrollingStarted();
						setCurrentItem(target);
						notifyScrollingFinished();
						break;
					}
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			if (dragging)
				notifyScrollingFinished();
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
