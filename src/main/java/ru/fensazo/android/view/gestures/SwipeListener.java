package ru.fensazo.android.view.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a fling into one swipe along its main axis. The result of onSwipe is
 * the result of the touch event that ends the fling.
 */
public abstract class SwipeListener implements View.OnTouchListener {

    public enum Direction {
        UP, DOWN, LEFT, RIGHT
    }

    public final GestureDetector detector;

    public SwipeListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // No down event when the list took the gesture over from a child mid-way.
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) > Math.abs(dy)) {
                    return onSwipe(dx > 0 ? Direction.RIGHT : Direction.LEFT);
                }
                return onSwipe(dy > 0 ? Direction.DOWN : Direction.UP);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public abstract boolean onSwipe(Direction direction);
}
