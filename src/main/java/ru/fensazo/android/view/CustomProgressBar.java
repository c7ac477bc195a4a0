/*
 * Circular progress view that draws an animated sequence of bitmap frames with a progress arc over
 * it and redraws itself continuously. onDraw lazily builds the frames, the arc bounds and the
 * bitmap bounds from the first canvas it gets. It advances the frame at most every 50 ms, then
 * draws either the time-driven indeterminate arc or an arc sized from progress. Colour comes from
 * the layout attribute or setColor, and setIndeterminate switches between the two arc modes, which
 * share the same paint and bounds.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

import unnamed.ProgressFrames;

public class CustomProgressBar extends View {
    /*
     * Indeterminate
     */
    public static final int bitmapMargin = AndroidUtils.dpToPx(8);
    /**
     * Pixel sizes are converted from dp once, when the class loads.
     */
    public static final float strokeWidth = AndroidUtils.dpToPx(2);
    /**
     * Half the stroke is used to inset the arc, so the full stroke width stays inside the canvas.
     */
    public static final float strokeHalfWidth = strokeWidth / 2.0f;

    public boolean indeterminate = true;
    /**
     * Time of the last frame advance, compared with the clock in onDraw.
     */
    public long lastFrameTime;
    public int frameIndex;
    public RectF arcBounds;
    public RectF bitmapBounds;
    /**
     * Built on the first draw from the view's size and colour and only when still null, so a later
     * setColor or resize does not rebuild them.
     */
    public Bitmap[] frames;

    /*
     * Determinate
     */
    public int progress;

    /*
     * Common
     */
    public int color;

    public CustomProgressBar(Context context) {
        super(context);

        readAttributes(context, null);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    @TargetApi(21)
    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(context, attrs);
    }

    public final void drawIndeterminate(Canvas canvas, long frameTime, Paint p) {
        // Rotate canvas because drawArc is funny and starts from 3 hours
        canvas.save();
        canvas.rotate(-90.0f, canvas.getWidth() / 2, canvas.getHeight() / 2);

        // Угол растёт на 1 градус каждые 4 мс; цикл длиной 720 градусов:
        // в первой половине дуга заполняется, во второй — убывает.
        int sweep = (int) ((frameTime / 4L) % 720);

        // Example: at 2000 ms uptime, 2000/4=500 and 500%720=500, so the start becomes 140 and the
        // arc runs 220 degrees up to 360; a sweep of exactly 360 takes the else branch and draws
        // the full circle. The phase follows device uptime, not the moment the view appeared.
        if (sweep > 360) {
            // Во второй половине цикла начало дуги сдвигается к концу круга
            sweep -= 360;

            canvas.drawArc(arcBounds, sweep, 360 - sweep, false, p);
        } else
            canvas.drawArc(arcBounds, 0, sweep, false, p);

        canvas.restore();
    }

    public final void drawDeterminate(Canvas canvas, Paint p) {
        // Rotate canvas because drawArc is funny and starts from 3 hours
        canvas.save();
        canvas.rotate(-90.0f, canvas.getWidth() / 2, canvas.getHeight() / 2);

        // 3.6 градуса на каждый процент загрузки
        int sweep = (int) (progress * 3.6f);

        // Example: progress 25 gives 90 degrees, a quarter arc running clockwise from the top.
        canvas.drawArc(arcBounds, 0, sweep, false, p);

        canvas.restore();
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The colour is read as an int from index 0, with 0 as the default; without attrs it
            // stays 0 until setColor.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar);

            color = a.getInt(0, 0);

            a.recycle();
        }

        // Every constructor passes through here, so the view always draws in a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Any exception while drawing is printed and skips the trailing invalidate, which stops
        // the redraw loop until something else invalidates the view.
        try {
            // Lazy init

            if (frames == null)
                frames = ProgressFrames.createFrames(color, getResources(), getWidth(), getHeight());

            // Inset by half the stroke on each side. Example: a 4 px stroke on a 200 px canvas
            // gives bounds from 2 to 198.
            if (arcBounds == null)
                arcBounds = new RectF(
                        strokeHalfWidth,
                        strokeHalfWidth,
                        canvas.getWidth() - strokeHalfWidth,
                        canvas.getHeight() - strokeHalfWidth);

            // Paint is created on every draw from the current colour, so setColor affects the arc
            // from the next frame.
            Paint p = ProgressFrames.createPaint(color);

            long frameTime = SystemClock.uptimeMillis();

            // Frames advance only after more than 50 ms, about 20 per second however often onDraw
            // runs; the modulo below wraps frameIndex into the array.
            if (frameTime > lastFrameTime + 50) {
                frameIndex++;
                lastFrameTime = frameTime;
            }

            Bitmap frame = frames[frameIndex % frames.length];

            if (bitmapBounds == null) {
                // Full width - margin
                float scale = (float) (canvas.getWidth() - bitmapMargin * 2) / (float) frame.getWidth();
                float aspectRatio = (float) frame.getWidth() / (float) frame.getHeight();

                bitmapBounds = new RectF();
                bitmapBounds.left = bitmapMargin;
                // Raises the bitmap by ten frame pixels, scaled. Example: a 200 px canvas, a 16 px
                // margin and an 84 px wide frame give scale 168/84=2, so top is 16-20=-4.
                bitmapBounds.top = bitmapMargin + (scale * -10.0f);
                bitmapBounds.right = canvas.getWidth() - bitmapMargin;
                // Height keeps the frame's aspect ratio: an 84x100 frame has ratio 0.84, so the
                // 168 px width gives a height of 200 and a bottom of 196.
                bitmapBounds.bottom = bitmapBounds.top + bitmapBounds.width() / aspectRatio;
            }

            // Draw frame
            canvas.drawBitmap(frame, null, bitmapBounds, null);

            // Draw indeterminate or determinate progress view
            if (indeterminate)
                drawIndeterminate(canvas, frameTime, p);
            else
                drawDeterminate(canvas, p);

            // Requests the next draw at once, so the animation keeps running while the view is
            // drawn.
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ставит заполнение кругового вью
     *
     * @param progress 0..100
     */
    public void setProgress(int progress) {
        // Rejects values outside 0..100 with IndexOutOfBoundsException rather than clamping them;
        // an accepted value appears on the next redraw.
        if (progress < 0 || progress > 100)
            throw new IndexOutOfBoundsException("progress must be 0..100");

        this.progress = progress;
    }

    /**
     * Ставит цвет вью
     *
     * @param color color
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Ставит флаг либо детерминированности вью либо нет
     *
     * @param indeterminate индетерминированность
     */
    public void setIndeterminate(boolean indeterminate) {
        // Takes effect on the next frame; the bitmap animation runs in both modes.
        this.indeterminate = indeterminate;
    }
}
