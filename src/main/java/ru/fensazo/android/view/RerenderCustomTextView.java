/*
 * A CustomTextView that reports each draw: after super.onDraw, the callback's onSuccess, if one is
 * set, is called with null. This happens on every redraw, so the callback can fire many times and
 * must accept a null result.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import ru.fensazo.android.api.download.DownloadManager;

public class RerenderCustomTextView extends CustomTextView {

	public DownloadManager.Callback callback;

	public RerenderCustomTextView(Context context) {
		super(context);
	}

	public RerenderCustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RerenderCustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (null != callback) {
			this.callback.onSuccess(null);
		}
	}

	public void setCallback(DownloadManager.Callback callback) {
		this.callback = callback;
	}
}
