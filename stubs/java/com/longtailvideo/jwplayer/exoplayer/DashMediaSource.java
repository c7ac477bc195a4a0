package com.longtailvideo.jwplayer.exoplayer;

import android.content.Context;
import android.net.Uri;

// Stands for the JW Player SDK's DashMediaSource: DASH played by MediaPlayer.
public final class DashMediaSource extends ExoPlayerWrapper.MediaSourceHolder {

    public DashMediaSource(Context context, String userAgent, String url, DrmCallbackWrapper drmCallback, int scaleMode) {
        super(context, userAgent, Uri.parse(url), null);
    }
}
