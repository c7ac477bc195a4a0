package com.longtailvideo.jwplayer.exoplayer;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

// Stands for the JW Player SDK's HlsMediaSource: HLS played by MediaPlayer.
public final class HlsMediaSource extends ExoPlayerWrapper.MediaSourceHolder {

    public HlsMediaSource(Context context, String userAgent, Uri uri, int scaleMode, Map<String, String> requestHeaders) {
        super(context, userAgent, uri, requestHeaders);
    }
}
