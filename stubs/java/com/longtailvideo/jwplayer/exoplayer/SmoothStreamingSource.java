package com.longtailvideo.jwplayer.exoplayer;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

// Stands for the JW Player SDK's SmoothStreamingSource: Smooth Streaming played by MediaPlayer.
public final class SmoothStreamingSource extends ExoPlayerWrapper.MediaSourceHolder {

    public SmoothStreamingSource(Context context, String userAgent, String url, int scaleMode, Map<String, String> requestHeaders) {
        super(context, userAgent, Uri.parse(url), requestHeaders);
    }
}
