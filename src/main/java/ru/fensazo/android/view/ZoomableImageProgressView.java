/*
 * Zoomable image view that draws a ring-shaped load indicator, fits the image inside itself, and
 * can resize itself to the image's aspect ratio. Every constructor installs the same hierarchy.
 * setImageURI chooses a path for each address: null cancels the loader, an unchanged address is
 * ignored, a cached file goes through ImageLoader, and anything else is fetched by Fresco. The
 * Fresco listener updates the aspect ratio as intermediate and final images arrive, while the
 * progress ring redraws from the level the hierarchy reports during loading.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ImageLoader;
import ru.fensazo.android.view.zoomable.ZoomableDraweeView;

public class ZoomableImageProgressView extends ZoomableDraweeView {

    public ZoomableImageProgressView(Context context) {
        super(context);
        initHierarchy(context);
    }

    public ZoomableImageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHierarchy(context);
    }

    public ZoomableImageProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHierarchy(context);
    }

    /**
     * FIT_CENTER shows the whole image inside the view; the progress bar image is the ring
     * drawable defined below.
     */
    public final void initHierarchy(Context context) {
        final GenericDraweeHierarchy hierarchy =
                new GenericDraweeHierarchyBuilder(context.getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .setProgressBarImage(new ImageLoadProgressBar())
                        .build();
        setHierarchy(hierarchy);
    }

    public final void updateAspectRatio(ImageInfo imageInfo, Bitmap bitmap) {
        // Runs only when adjustViewBounds is on and some size source is given. Height fills the
        // parent and width wraps, so the aspect ratio decides the width. imageInfo wins over
        // bitmap when both are given.
        if (getAdjustViewBounds() && (imageInfo != null || bitmap != null)) {
            getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (imageInfo != null) {
                // Float division avoids integer truncation: a 1600x1200 image gives 1.333 rather
                // than 1.
                setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
            } else /* bitmap != null */ {
                setAspectRatio((float) bitmap.getWidth() / bitmap.getHeight());
            }
        }
    }

    public void setCustomScaleType(ScalingUtils.ScaleType scaleType) {
        getHierarchy().setActualImageScaleType(scaleType);
    }

    public final ImageLoader imageLoader = ImageLoader.get(this);
    public void setImageURI(String uri) {
        // A null address only cancels the loader; the current Fresco controller is left in place.
        if (uri == null) {
            imageLoader.cancel();
        } else if (!uri.equals(imageLoader.currentUri())) {
            // Files already in FsCache are handed to ImageLoader instead of Fresco.
            if (FsCache.INSTANCE.inCache(getContext(), uri)) {
                imageLoader.enqueue(uri);
                Log.d("ZoomableImg", "setting image from FsCache: " + uri);
            } else {
                Log.d("ZoomableImg", "loading image through Fresco: " + uri);
                ImageRequest imageRequest =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                                .setResizeOptions(new ResizeOptions(1024, 1024))
                                .build();
                DraweeController draweeController =
                        Fresco.newDraweeControllerBuilder()
                                .setOldController(getController())
                                .setImageRequest(imageRequest)
                                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                                    @Override
                                    public void onFinalImageSet(
                                            String id,
                                            @Nullable ImageInfo imageInfo,
                                            @Nullable Animatable animatable) {
                                        onFinalImage(id, imageInfo, animatable);
                                    }
                                    @Override
                                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                                        onIntermediateImage(id, imageInfo);
                                    }
                                    // Both callbacks pass null for the bitmap, so the aspect ratio
                                    // always comes from imageInfo and is not updated when
                                    // imageInfo is null.
                                    public void onFinalImage(
                                            String id,
                                            @Nullable ImageInfo imageInfo,
                                            @Nullable Animatable animatable) {
                                        updateAspectRatio(imageInfo, null);
                                    }
                                    public void onIntermediateImage(String id, @Nullable ImageInfo imageInfo) {
                                        updateAspectRatio(imageInfo, null);
                                    }
                                })
                                .build();
                setController(draweeController);
            }
        }
    }

    /**
     * Ring progress drawable: draw centers a square of side 2 * radius on the canvas and sweeps an
     * arc in proportion to the level set through onLevelChange.
     */
    public class ImageLoadProgressBar extends ProgressBarDrawable {
        public final RectF arcBounds = new RectF();
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public float level;

        public int trackColor = 0xAAAAAAAA;
        public int radius;

        public ImageLoadProgressBar() {
            // In the layout editor, raw pixel values are used instead of dp conversion.
            radius = isInEditMode() ? 20 : AndroidUtils.dpToPx(20);
            paint.setStrokeWidth(isInEditMode() ? 4 : AndroidUtils.dpToPx(4));
            paint.setStyle(Paint.Style.STROKE);
        }

        /**
         * level uses the Drawable scale of 0 to 10000, so 10000 draws a full circle.
         */
        public final void drawArc(Canvas canvas, float level, int color) {
            paint.setColor(color);
            // The sweep is 360 * level / 10000, rounded. Level 2500 gives 90 degrees, starting from
            // the 3 o'clock position.
            canvas.drawArc(arcBounds, 0, Math.round(360 * level / 10000f), false, paint);
        }

        @Override
        public void draw(Canvas canvas) {
            // The canvas halves use integer division: a 1080x1920 canvas with radius 60 gives
            // bounds from 480,900 to 600,1020.
            arcBounds.set(
                    canvas.getWidth() / 2 - radius,
                    canvas.getHeight() / 2 - radius,
                    canvas.getWidth() / 2 + radius,
                    canvas.getHeight() / 2 + radius);
            drawArc(canvas, level, trackColor);
        }

        @Override
        public boolean onLevelChange(int level) {
            // Returning true tells Drawable that the level change altered how it looks.
            this.level = level;
            invalidateSelf();
            return true;
        }
    }
}
