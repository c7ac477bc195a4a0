package com.google.android.exoplayer.audio;

// Stands for ExoPlayer 1.x's AudioCapabilities: what the audio output can play. No caller here reads
// a value from it.
public final class AudioCapabilities {
}
