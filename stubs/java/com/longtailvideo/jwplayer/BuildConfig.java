package com.longtailvideo.jwplayer;

// Stands for the JW Player SDK's generated BuildConfig.
public final class BuildConfig {
    // Playback statistics are not collected.
    public static final boolean statsEnabled = false;
}
