/*
 * ViewPager that is clickable and never intercepts touches from its children, so child views
 * receive their own gestures instead of the pager taking over drags.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ClickableViewPager extends ViewPager {
    public ClickableViewPager(Context context) {
        super(context);
        setClickable(true);
    }

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent v) {
        return false;
    }
}
