package com.longtailvideo.jwplayer.exoplayer;

import android.content.Context;
import android.net.Uri;

// Stands for the JW Player SDK's ProgressiveMediaSource: progressive media played by MediaPlayer.
public final class ProgressiveMediaSource extends ExoPlayerWrapper.MediaSourceHolder {

    public ProgressiveMediaSource(Context context, String userAgent, String url, DrmCallbackWrapper drmCallback, int scaleMode) {
        super(context, userAgent, Uri.parse(url), null);
    }
}
