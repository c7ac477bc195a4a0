package com.google.android.exoplayer.text;

// Stands for ExoPlayer 1.x's Cue: a caption text to show.
public final class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
