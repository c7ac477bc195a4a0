package ru.fensazo.android.view.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;

/**
 * Drawee view that zooms by pinching and by double tap, and pans while zoomed. The zoom is a
 * matrix over the whole drawing, from 1 (the view's own size) to MAX_SCALE, and never shows
 * anything outside the view.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {
    public static final float MAX_SCALE = 4f;
    public static final float DOUBLE_TAP_SCALE = 2f;

    public final Matrix zoomMatrix = new Matrix();
    public final float[] values = new float[9];
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        initZoom(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initZoom(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initZoom(context);
    }

    private void initZoom(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed in goes back to the whole image, otherwise zooms in around the tap.
                float scale = getScale();
                zoomBy(scale > 1f ? 1f / scale : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                limit();
                return true;
            }
        });
    }

    public float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Scales by factor around (x, y), kept so that the resulting scale stays within 1..MAX_SCALE.
     */
    public void zoomBy(float factor, float x, float y) {
        float scale = getScale();
        factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
        zoomMatrix.postScale(factor, factor, x, y);
        limit();
    }

    /**
     * Moves the zoomed drawing back so that it still covers the whole view.
     */
    private void limit() {
        zoomMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        values[Matrix.MTRANS_X] = Math.max(getWidth() * (1 - scale), Math.min(values[Matrix.MTRANS_X], 0));
        values[Matrix.MTRANS_Y] = Math.max(getHeight() * (1 - scale), Math.min(values[Matrix.MTRANS_Y], 0));
        zoomMatrix.setValues(values);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, moves pan the image instead of reaching the parent (a pager).
        getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
