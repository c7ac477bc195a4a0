package com.longtailvideo.jwplayer.exoplayer;

import android.content.Context;
import android.view.SurfaceView;

// Stands for the JW Player SDK's VideoSurfaceView: the surface MediaPlayer draws the video on,
// sized by the stretching mode.
public final class VideoSurfaceView extends SurfaceView {
    // Set for "none": the video's own size.
    public int videoWidth;
    public int videoHeight;
    private float ratio;
    private boolean fill;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    /** "fill": the picture covers the view and is cut at its sides or ends. */
    public void setFillVideoMode(float ratio) {
        this.ratio = ratio;
        fill = true;
        requestLayout();
    }

    /** "uniform": the whole picture inside the view. */
    public void setVideoWidthHeightRatio(float ratio) {
        this.ratio = ratio;
        fill = false;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoWidth > 0 && videoHeight > 0) {
            width = videoWidth;
            height = videoHeight;
        } else if (ratio > 0 && height > 0) {
            // A view wider than the picture is narrowed to fit it, or heightened to fill.
            if ((float) width / height > ratio != fill) {
                width = (int) (height * ratio);
            } else {
                height = (int) (width / ratio);
            }
        }
        setMeasuredDimension(width, height);
    }
}
