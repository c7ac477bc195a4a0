/*
 * Progress indicator for image loads: a looping frame animation centred on the canvas, with a ring
 * arc around it whose sweep follows the load level. The frames are built on the first draw from
 * the host view's resources, at no more than 64 dp square. The image and arc rectangles are also
 * computed once, from the first canvas size, and reused on later draws.
 */
package ru.fensazo.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.facebook.drawee.drawable.ProgressBarDrawable;

import ru.fensazo.android.util.AndroidUtils;

import unnamed.ProgressFrames;

public class ImageLoadProgressBarDrawable extends ProgressBarDrawable {
    public static final int imageSize = AndroidUtils.dpToPx(40);
    public static final int ringSize = AndroidUtils.dpToPx(60);
    /**
     * Moves the animation 5 dp above the ring's centre.
     */
    public static final float imageOffsetY = AndroidUtils.dpToPx(-5);
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final View host;
    public Bitmap[] frames;
    public long lastFrameTime;
    public int frameIndex;
    public float progress;
    public RectF arcBounds;
    public RectF imageBounds;
    public int variant;

    public ImageLoadProgressBarDrawable(int variant, View host) {
        super();
        this.variant = variant;
        this.host = host;

        paint.setStrokeWidth(AndroidUtils.dpToPx(2));
        paint.setStyle(Paint.Style.STROKE);
        // variant 0 draws a black ring and any other value a white one; the same variant selects
        // the frame set.
        paint.setColor(variant == 0 ? Color.BLACK : Color.WHITE);
    }

    @Override
    public boolean onLevelChange(int level) {
        // Drawable levels run from 0 to 10000, so progress runs from 0 to 100; for example, level
        // 5000 gives 50.
        progress = level / 100f;
        invalidateSelf();
        return true;
    }

    public final void drawProgressArc(Canvas canvas, float progress) {
        // The sweep is progress times 3.6 degrees, starting from the 3 o'clock position. For
        // example, 50 gives 180 degrees and 100 gives a full circle.
        canvas.drawArc(arcBounds, 0, Math.round(progress * 3.6f), false, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        if (frames == null) frames = ProgressFrames.createFrames(variant, host.getResources(), Math.min(host.getWidth(), AndroidUtils.dpToPx(64)), Math.min(host.getHeight(), AndroidUtils.dpToPx(64)));
        long newTime = SystemClock.uptimeMillis();
        // The frame advances at most once per 50 ms, and only when draw is called, so the
        // animation moves only while something keeps redrawing this drawable.
        if (newTime > lastFrameTime + 50) {
            frameIndex += 1;
            lastFrameTime = newTime;
        }
        Bitmap bitmap = frames[frameIndex % frames.length];
        // Bounds are cached from the first canvas size, so a later size change keeps the old
        // rectangles.
        if (imageBounds == null) {
            imageBounds = new RectF();
            imageBounds.left = (canvas.getWidth() - imageSize) / 2;
            imageBounds.top = (canvas.getHeight() - imageSize) / 2 + imageOffsetY;
            imageBounds.right = imageBounds.left + imageSize;
            imageBounds.bottom = imageBounds.top + imageSize;
        }
        canvas.drawBitmap(bitmap, null, imageBounds, null);
        if (arcBounds == null) {
            arcBounds = new RectF();
            arcBounds.left = (canvas.getWidth() - ringSize) / 2;
            arcBounds.top = (canvas.getHeight() - ringSize) / 2;
            arcBounds.right = arcBounds.left + ringSize;
            arcBounds.bottom = arcBounds.top + ringSize;
        }
        drawProgressArc(canvas, progress);
    }
}
