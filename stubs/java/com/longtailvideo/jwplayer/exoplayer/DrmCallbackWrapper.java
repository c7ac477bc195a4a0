package com.longtailvideo.jwplayer.exoplayer;

import com.google.android.exoplayer.drm.MediaDrmCallback;

// Stands for the JW Player SDK's DrmCallbackWrapper: a playlist item's DRM callback.
public final class DrmCallbackWrapper {
    public final MediaDrmCallback callback;

    public DrmCallbackWrapper(MediaDrmCallback callback) {
        this.callback = callback;
    }
}
