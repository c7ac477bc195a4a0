package com.google.android.exoplayer.extractor;

import java.io.IOException;

// Stands for ExoPlayer 1.x's ExtractorSampleSource; MediaPlayer reads the media here, and only the
// exception type is named.
public final class ExtractorSampleSource {

    public static final class UnrecognizedInputFormatException extends IOException {
    }
}
