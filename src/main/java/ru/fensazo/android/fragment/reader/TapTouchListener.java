/*
 * Feeds every touch on a view into a gesture detector that reports confirmed single taps to the
 * click callback.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

final class TapTouchListener implements View.OnTouchListener {
    public GestureDetectorCompat gestureDetector;

    public TapTouchListener(Context context, View.OnClickListener clickCallback) {
        gestureDetector = new GestureDetectorCompat(context, new TapGestureListener(clickCallback));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false leaves the event unconsumed, so the view and its other handlers still
        // receive it.
        return false;
    }
}
