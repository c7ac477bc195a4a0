/*
 * Drawee image view that loads a URI through the app's ImageLoader when FsCache already holds it,
 * and otherwise through a Fresco request resized to a maximum size. Each constructor creates the
 * loader for this view and installs ImageLoadProgressBarDrawable as the progress image. The
 * setImageURI overloads all funnel into the five-argument form. That form can report the result
 * through a DownloadManager callback and records a scaling factor from the loaded image's aspect.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.ImageLoader;

public class ImageProgressView extends SimpleDraweeView {
	public final ImageLoader loader;
	public float ratio = 0f;
	/**
	 * Set only on the Fresco path with a callback: the requested ratio divided by the loaded
	 * image's height/width ratio. It stays 0 until then.
	 */
	public float scaling = 0f;

	public ImageProgressView(Context context, GenericDraweeHierarchy hierarchy) {
		super(context, hierarchy);
		loader = ImageLoader.get(this);
		initProgressBar();
	}

	public ImageProgressView(Context context) {
		super(context);
		loader = ImageLoader.get(this);
		initProgressBar();
	}

	public ImageProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loader = ImageLoader.get(this);
		initProgressBar();
	}

	public ImageProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loader = ImageLoader.get(this);
		initProgressBar();
	}

	public ImageProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		loader = ImageLoader.get(this);
		initProgressBar();
	}

	private void initProgressBar() {
		ImageLoadProgressBarDrawable progressDrawable = new ImageLoadProgressBarDrawable(0, this);
		getHierarchy().setProgressBarImage(progressDrawable);
	}

	public void setCustomScaleType(ScalingUtils.ScaleType scaleType) {
		getHierarchy().setActualImageScaleType(scaleType);
	}

	public void setImageURI(String uri) {
		// Zero sizes fall back to 512×512 on the Fresco path, and no callback is given.
		setImageURI(uri, 0, 0, null);
	}

	public void setImageURI(String uri, int maxWidth, int maxHeight, final DownloadManager.Callback<Drawable> callback) {
		setImageURI(uri, maxWidth, maxHeight, 0f, callback);
	}
	public void setImageURI(String uri, int maxWidth, int maxHeight, final float imageRatio, final DownloadManager.Callback<Drawable> callback) {
		// A null URI cancels the loader and returns without starting any request.
		if (uri == null) {
			loader.cancel();
			return;
		}

		// Asking again for the URI the loader currently holds does nothing.
		if (uri.equals(loader.currentUri())) {
			return;
		}

		// Cached images go through the loader with the requested ratio, which is 0 when none is
		// given.
		if (FsCache.INSTANCE.inCache(getContext(), uri)) {
			if (imageRatio != 0f) {
				loader.enqueue(uri, imageRatio, callback);
			} else {
				loader.enqueue(uri, 0f, callback);
			}
		} else {
			// not cached: stop the local loader and request the image through Fresco
			loader.cancel();
			// For example, setImageURI(uri) asks Fresco for a decode resized to fit 512×512.
			if (maxWidth == 0) maxWidth = 512;
			if (maxHeight == 0) maxHeight = 512;
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
					.setResizeOptions(new ResizeOptions(maxWidth, maxHeight))
					.build();

			ControllerListener controllerListener;

			// Without a callback, no listener is attached and the Fresco result is not reported
			// anywhere.
			if (callback != null) {
				controllerListener = new ControllerListener() {
					@Override
					public void onSubmit(String id, Object callerContext) {
						System.out.print("1");
					}

					@Override
					public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
						handleFinalImage(id, (ImageInfo) imageInfo, anim);
					}

					protected void handleIntermediateImage(String id, ImageInfo imageInfo) {
						System.out.print("1");
					}

					@Override
					public void onIntermediateImageSet(String id, Object imageInfo) {
						handleIntermediateImage(id, (ImageInfo) imageInfo);
					}

					protected void handleFinalImage(String id, ImageInfo imageInfo, Animatable animatable) {
						System.out.print("1");
						int width = imageInfo.getWidth();
						int height = imageInfo.getHeight();
						// For example, a 600×800 image gives ratio 1.333, and a requested
						// imageRatio of 1.5 sets scaling to 1.125; an imageRatio of 0 sets scaling
						// to 0.
						float ratio = (float)height/width;
						scaling = imageRatio / ratio;
						// The callback receives the view's current drawable, not the decoded image
						// info.
						callback.onSuccess(getDrawable());
					}

					@Override
					public void onFailure(String id, Throwable throwable) {
						System.out.print("1");
						// Only final-image failures reach the callback; intermediate failures are
						// not forwarded.
						callback.onError(throwable);
					}

					@Override
					public void onRelease(String id) {
						System.out.print("1");
					}

					@Override
					public void onIntermediateImageFailed(String id, Throwable throwable) {
						System.out.print("1");
					}

				};
			} else {
				controllerListener = null;
			}

			AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
					.setOldController(getController())
					.setImageRequest(imageRequest)
					.setControllerListener(controllerListener)
					.build();
			setController(draweeController);
		}
	}
}
