package com.longtailvideo.jwplayer.core;

// Stands for the JW Player SDK's PlayerState.
public enum PlayerState {
    IDLE, BUFFERING, PLAYING, PAUSED, COMPLETE
}
