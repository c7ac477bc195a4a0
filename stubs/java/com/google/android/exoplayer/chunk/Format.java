package com.google.android.exoplayer.chunk;

// Stands for ExoPlayer 1.x's chunk Format: the size and bitrate of a stream's format.
public final class Format {
    public int width;
    public int height;
    public int bitrate;
}
