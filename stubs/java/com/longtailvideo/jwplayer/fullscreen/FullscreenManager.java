package com.longtailvideo.jwplayer.fullscreen;

// Stands for the JW Player SDK's FullscreenManager: holds the app's fullscreen handler.
public final class FullscreenManager {
    public FullscreenHandler handler;
}
