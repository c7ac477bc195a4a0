package com.google.android.exoplayer;

// Stands for ExoPlayer 1.x's ExoPlaybackException: a playback failure, with its cause if any.
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
