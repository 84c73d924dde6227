// Stand-in for android-wheel (kankan.wheel.widget): told when the wheel starts and stops moving.
package kankan.wheel.widget;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
