/*
 * Feeds a RecyclerView.OnScrollListener with scroll states taken from touch events and view tree
 * scroll changes on any View. The first non-release touch of a gesture reports DRAGGING and a
 * release reports SETTLING. A release and each scroll change also post a delayed message to
 * ScrollDelayHandler.
 */
package ru.fensazo.android.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import unnamed.ScrollDelayHandler;

/**
 * Simple class for detecting scroll state for notifying {@link RecyclerView.OnScrollListener#onScrollStateChanged(RecyclerView, int)}.
 */
public class ScrollStateDetector implements View.OnTouchListener, ViewTreeObserver.OnScrollChangedListener {
    public final Handler handler = new ScrollDelayHandler(this);
    public final RecyclerView.OnScrollListener scrollListener;
    /**
     * Wall-clock time in milliseconds of the latest scroll change.
     */
    public long lastScrollTime;
    public boolean touching;

    public ScrollStateDetector(RecyclerView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void onScrollChanged() {
        lastScrollTime = System.currentTimeMillis();
        handler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touching flag lets DRAGGING fire once per gesture. The listener always receives null
        // as its RecyclerView argument.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            scrollListener.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_SETTLING);
            touching = false;
            handler.sendEmptyMessageDelayed(0, 100);
        } else if (!touching) {
            scrollListener.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_DRAGGING);
            touching = true;
        }
        // Returning false leaves the event to the view, so its own scrolling still happens.
        return false;
    }

    public void setOn(View view) {
        view.getViewTreeObserver().addOnScrollChangedListener(this);
        view.setOnTouchListener(this);
    }
}
