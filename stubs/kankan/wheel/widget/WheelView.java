// Stand-in for android-wheel (kankan.wheel.widget): a small picker without animation. It shows the
// visible items around the current one (the current one highlighted); a drag moves it by the items
// dragged (upwards to later items), a tap on its upper half one item up, on its lower half one item
// down, and the scrolling listeners hear started then finished.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {
	private static final int ITEM_HEIGHT_DP = 36;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private int visibleItems = 5;
	private float downY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(18 * getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	/** There is no fling animation, so the interpolator is not used. */
	public void setInterpolator(Interpolator interpolator) {
	}

	public void setCurrentItem(int index) {
		if (adapter != null && index >= 0 && index < adapter.getItemsCount()) {
			currentItem = index;
			invalidate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int itemHeight() {
		return (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(visibleItems * itemHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		int h = itemHeight();
		float centerY = getHeight() / 2f;
		paint.setColor(Color.argb(60, 0, 120, 215));
		canvas.drawRect(0, centerY - h / 2f, getWidth(), centerY + h / 2f, paint);
		float baseline = (paint.descent() + paint.ascent()) / 2;
		for (int offset = -visibleItems / 2 - 1; offset <= visibleItems / 2 + 1; offset++) {
			CharSequence text = adapter.getItemText(currentItem + offset);
			if (text != null) {
				paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
				canvas.drawText(text.toString(), getWidth() / 2f, centerY + offset * h - baseline, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && adapter != null) {
			int dragged = Math.round((downY - event.getY()) / itemHeight());
			int next = currentItem + (dragged != 0 ? dragged : event.getY() < getHeight() / 2f ? -1 : 1);
			next = Math.max(0, Math.min(adapter.getItemsCount() - 1, next));
			if (next != currentItem) {
				// Both events fire back to back on release, once the move is decided, whereas the
				// library reports started when the drag begins and finished when the wheel
				// settles.
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingStarted(this);
				}
				setCurrentItem(next);
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingFinished(this);
				}
			}
		}
		return true;
	}
}
