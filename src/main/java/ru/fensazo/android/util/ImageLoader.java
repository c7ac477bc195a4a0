package ru.fensazo.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.ZoomableImageProgressView;

/**
 * Shows an image file of FsCache in one drawee view, decoded off the main thread. Only the latest
 * enqueue is shown; cancel drops a pending one.
 */
public class ImageLoader {
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);

    public final DraweeView<GenericDraweeHierarchy> view;
    public String uri;
    public Future<?> future;

    public ImageLoader(DraweeView<GenericDraweeHierarchy> view) {
        this.view = view;
    }

    public static ImageLoader get(DraweeView<GenericDraweeHierarchy> view) {
        return new ImageLoader(view);
    }

    public String currentUri() {
        return uri;
    }

    public void cancel() {
        uri = null;
        if (future != null) {
            future.cancel(true);
            future = null;
        }
    }

    public void enqueue(String uri) {
        enqueue(uri, 0f, null);
    }

    /**
     * imageRatio is the height/width the image should be shown with, 0 for its own. callback, when
     * given, hears of the shown image or of a file that can't be decoded.
     */
    public void enqueue(final String uri, final float imageRatio, final DownloadManager.Callback<Drawable> callback) {
        cancel();
        this.uri = uri;
        final String path = FsCache.INSTANCE.getLocalPath(view.getContext(), uri);
        future = executor.submit(() -> {
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            view.post(() -> {
                // A later enqueue or a cancel has replaced this load.
                if (!uri.equals(this.uri)) {
                    return;
                }
                if (bitmap != null) {
                    show(bitmap, imageRatio);
                    if (callback != null) callback.onSuccess(view.getDrawable());
                } else if (callback != null) {
                    callback.onError(new IOException("Can't decode " + path));
                }
            });
        });
    }

    public final void show(Bitmap bitmap, float imageRatio) {
        // Drops a Fresco controller of an earlier uri, so it does not overwrite this image.
        view.setController(null);
        view.getHierarchy().setImage(new BitmapDrawable(view.getResources(), bitmap), 1f, true);
        if (view instanceof ZoomableImageProgressView) {
            ((ZoomableImageProgressView) view).updateAspectRatio(null, bitmap);
        }
        // As on the Fresco path of ImageProgressView: scaling is the wanted ratio over the real
        // one, applied vertically.
        if (imageRatio != 0f && view instanceof ImageProgressView) {
            ImageProgressView imageView = (ImageProgressView) view;
            imageView.ratio = (float) bitmap.getHeight() / bitmap.getWidth();
            imageView.scaling = imageRatio / imageView.ratio;
            imageView.setScaleY(imageView.scaling);
        }
    }
}
