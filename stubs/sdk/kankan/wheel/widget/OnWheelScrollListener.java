// Stand-in for Android-wheel (kankan.wheel.widget) OnWheelScrollListener: told when the user starts and finishes moving a wheel.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
