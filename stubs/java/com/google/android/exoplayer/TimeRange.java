package com.google.android.exoplayer;

// Stands for ExoPlayer 1.x's TimeRange: the seekable window of a stream.
public interface TimeRange {
    /** Puts the start and end in milliseconds into out[0] and out[1]. */
    void getCurrentBoundsMs(long[] out);
}
