package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Prevents parent view from scrolling if the user is dragging
 * horizontally.
 */
public class SmartViewPager extends ViewPager {
    /**
     * Set once a horizontal scroll is detected and kept until the finger lifts; while true the
     * parent may not intercept touches.
     */
    public boolean dragging = false;

    /**
     * Claims the gesture only when horizontal movement exceeds vertical; equal distances count as
     * vertical.
     */
    public class HorizontalScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return (Math.abs(distanceX) > Math.abs(distanceY)) ? true : false;
        }
    }

    public GestureDetector gestureDetector;

    public SmartViewPager(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new HorizontalScrollListener());
    }

    public SmartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new HorizontalScrollListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        PagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter != null && pagerAdapter.getCount() < 2 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter != null && pagerAdapter.getCount() < 2 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(event);
        }

        // Feed the gesture detector only until a horizontal drag has been detected.
        if (!dragging) {
            // The detector's scroll result latches here, so a later vertical move does not clear
            // it mid-gesture.
            dragging = gestureDetector.onTouchEvent(event);
        }

        // If finger is lifted, then we should reset the dragging status to false
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Compared with getAction(), not the masked action.
            dragging = false;
        }

        // If dragging has started, issue a call to the parent view to
        // prevent scrolling.
        getParent().requestDisallowInterceptTouchEvent(dragging);

        return super.onTouchEvent(event);
    }
}
