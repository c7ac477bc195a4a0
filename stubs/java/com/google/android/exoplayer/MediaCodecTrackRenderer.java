package com.google.android.exoplayer;

// Stands for ExoPlayer 1.x's MediaCodecTrackRenderer; MediaPlayer decodes here, and only the
// exception type is named.
public abstract class MediaCodecTrackRenderer {

    public static final class DecoderInitializationException extends Exception {
        // Null when no decoder was found.
        public String decoderName;
    }
}
