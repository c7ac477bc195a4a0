package com.google.android.exoplayer.drm;

// Stands for ExoPlayer 1.x's MediaDrmCallback; nothing here plays DRM media, so only the type is named.
public interface MediaDrmCallback {
}
