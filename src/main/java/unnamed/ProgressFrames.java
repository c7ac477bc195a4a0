package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import ru.fensazo.android.util.AndroidUtils;

/**
 * Frames and arc paint of the app's progress indicators. Variant 0 is black, any other white.
 */
public class ProgressFrames {
    public static final int FRAME_COUNT = 8;

    /**
     * A ring of FRAME_COUNT dots; in frame f dot f is opaque and the dots behind it fade out, so
     * the frames in turn show a spinning tail.
     */
    public static Bitmap[] createFrames(int variant, Resources res, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(variant == 0 ? Color.BLACK : Color.WHITE);
        float dot = Math.min(width, height) / 12f;
        float ring = Math.min(width, height) / 2f - dot;
        Bitmap[] frames = new Bitmap[FRAME_COUNT];
        for (int f = 0; f < FRAME_COUNT; f++) {
            frames[f] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frames[f]);
            for (int i = 0; i < FRAME_COUNT; i++) {
                paint.setAlpha(255 * (FRAME_COUNT - (f - i + FRAME_COUNT) % FRAME_COUNT) / FRAME_COUNT);
                double angle = 2 * Math.PI * i / FRAME_COUNT;
                canvas.drawCircle(width / 2f + ring * (float) Math.sin(angle), height / 2f - ring * (float) Math.cos(angle), dot, paint);
            }
        }
        return frames;
    }

    /**
     * The 2 dp stroke that CustomProgressBar insets its arc for.
     */
    public static Paint createPaint(int variant) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(variant == 0 ? Color.BLACK : Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtils.dpToPx(2));
        return paint;
    }
}
