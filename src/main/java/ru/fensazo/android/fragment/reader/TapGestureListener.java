/*
 * Turns a confirmed single tap, one not followed by a second tap, into a click and passes null as
 * the view, so the callback must not use its argument.
 */
package ru.fensazo.android.fragment.reader;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public View.OnClickListener clickListener;

    public TapGestureListener(View.OnClickListener clickCallback) {
        this.clickListener = clickCallback;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        clickListener.onClick(null);
        return true;
    }
}
