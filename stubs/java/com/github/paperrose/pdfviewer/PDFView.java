// Stands for the PDF viewer fork's PDFView: shows the pages of a PDF, as blank pages of their shape.
package com.github.paperrose.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.shockwave.pdfium.CryptLab;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pages are made once, at screen width, and drawn in a row (swipeHorizontal) or a column, the
 * first page fitted into the view. Pinching zooms from 1 to 3, dragging pans, a single tap goes to
 * the listeners added with addAdditionalSingleTapListener.
 */
public class PDFView extends View {
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<OnClickListener> tapListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private boolean enableSwipe = true;
    private boolean swipeHorizontal;
    private OnDrawCompleteListener onDrawComplete;
    private float zoom = 1;
    private float xOffset;
    private float yOffset;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only drags, pinches and single taps are handled here. The library also zooms on a double
        // tap and keeps scrolling after a fling.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (OnClickListener listener : tapListeners) {
                    listener.onClick(PDFView.this);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // With swipe off, an unzoomed view leaves drags to its parent.
                if (!enableSwipe && zoom == 1) return false;
                xOffset -= dx;
                yOffset -= dy;
                clampOffsets();
                invalidate();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The point under the fingers stays in place.
                float newZoom = Math.max(1, Math.min(3, zoom * detector.getScaleFactor()));
                xOffset = detector.getFocusX() - (detector.getFocusX() - xOffset) * newZoom / zoom;
                yOffset = detector.getFocusY() - (detector.getFocusY() - yOffset) * newZoom / zoom;
                zoom = newZoom;
                clampOffsets();
                invalidate();
                return true;
            }
        });
    }

    /** Bytes as CryptLab.encodeAES stored them for url. */
    public Configurator fromBytes(byte[] bytes, String url) {
        return new Configurator(bytes, url, null);
    }

    public Configurator fromFile(File file) {
        return new Configurator(null, null, file);
    }

    public void addAdditionalSingleTapListener(OnClickListener listener) {
        tapListeners.add(listener);
    }

    public float getZoom() {
        return zoom;
    }

    /** Width of the first page fitted into the view, before zoom. */
    public float getOptimalPageWidth() {
        return pages.isEmpty() ? 0 : pages.get(0).getWidth() * fitScale();
    }

    public float getCurrentXOffset() {
        return xOffset;
    }

    private void load(Configurator config) {
        // The PDF is read and its pages are made on the calling thread, so onLoad or onError has
        // already run when load() returns. The library decodes on a background task and reports
        // afterwards.
        try {
            byte[] pdf = config.bytes != null ? CryptLab.decodeAES(config.bytes, config.url)
                    : Files.readAllBytes(config.file.toPath());
            String text = new String(pdf, StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF")) throw new IOException("not a PDF");
            // No PDF engine runs on this host: each page object becomes a white page of its
            // MediaBox's shape, at screen width.
            pages.clear();
            int width = getResources().getDisplayMetrics().widthPixels;
            Matcher page = Pattern.compile("/Type\\s*/Page\\b.*?/MediaBox\\s*\\[\\s*\\S+\\s+\\S+\\s+([\\d.]+)\\s+([\\d.]+)",
                    Pattern.DOTALL).matcher(text);
            while (page.find()) {
                Bitmap bitmap = Bitmap.createBitmap(width, (int) (width * Float.parseFloat(page.group(2))
                        / Float.parseFloat(page.group(1))), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                pages.add(bitmap);
            }
            enableSwipe = config.enableSwipe;
            swipeHorizontal = config.swipeHorizontal;
            onDrawComplete = config.onDrawComplete;
            zoom = 1;
            invalidate();
            if (config.onLoad != null) config.onLoad.loadComplete(pages.size());
        } catch (Exception e) {
            if (config.onError != null) config.onError.onError(e);
        }
    }

    private float fitScale() {
        Bitmap first = pages.get(0);
        return Math.min(getWidth() / (float) first.getWidth(), getHeight() / (float) first.getHeight());
    }

    /** Content smaller than the view is centred, larger content may not leave a gap at an edge. */
    private void clampOffsets() {
        if (pages.isEmpty()) return;
        float width = 0;
        float height = 0;
        for (Bitmap page : pages) {
            if (swipeHorizontal) {
                width += page.getWidth();
                height = Math.max(height, page.getHeight());
            } else {
                width = Math.max(width, page.getWidth());
                height += page.getHeight();
            }
        }
        float scale = fitScale() * zoom;
        xOffset = clamp(xOffset, getWidth() - width * scale);
        yOffset = clamp(yOffset, getHeight() - height * scale);
    }

    private static float clamp(float offset, float room) {
        return room >= 0 ? room / 2 : Math.max(room, Math.min(0, offset));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pages.isEmpty()) return;
        clampOffsets();
        float scale = fitScale() * zoom;
        canvas.save();
        canvas.translate(xOffset, yOffset);
        canvas.scale(scale, scale);
        for (Bitmap page : pages) {
            canvas.drawBitmap(page, 0, 0, paint);
            canvas.translate(swipeHorizontal ? page.getWidth() : 0, swipeHorizontal ? 0 : page.getHeight());
        }
        canvas.restore();
        if (onDrawComplete != null) onDrawComplete.onDrawComplete(pages.size());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public interface OnDrawCompleteListener {
        void onDrawComplete(int pageCount);
    }

    public interface OnLoadCompleteListener {
        void loadComplete(int pageCount);
    }

    public interface OnErrorListener {
        void onError(Throwable t);
    }

    /** Collects the settings of one load; load() applies them. */
    public class Configurator {
        private final byte[] bytes;
        private final String url;
        private final File file;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal;
        private OnDrawCompleteListener onDrawComplete;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;

        private Configurator(byte[] bytes, String url, File file) {
            this.bytes = bytes;
            this.url = url;
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator onDrawComplete(OnDrawCompleteListener listener) {
            this.onDrawComplete = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onError = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
