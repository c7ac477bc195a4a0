/*
 * Swipe-to-refresh layout that intercepts a pull only when allowRefresh is set and the finger has
 * not moved sideways past the system touch slop. Horizontal drags therefore stay with the child
 * views. onInterceptTouchEvent stores the down X position and compares each move against it.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
	/**
	 * Starts false, so no touches are intercepted until setAllowRefresh(true) is called.
	 */
	public boolean allowRefresh;
	public int touchSlop;
	public float downX;

	public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public CustomSwipeToRefresh(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!allowRefresh) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = MotionEvent.obtain(event).getX();
				break;
			case MotionEvent.ACTION_MOVE:
				float xDiff = Math.abs(event.getX() - downX);
				// For example, with a slop of 24 px, a move 30 px sideways from the down point
				// returns false and the child keeps the gesture.
				if (xDiff > touchSlop) {
					return false;
				}
				break;
		}
		return super.onInterceptTouchEvent(event);
	}

	public void setAllowRefresh(boolean allowRefresh) {
		this.allowRefresh = allowRefresh;
	}
}
