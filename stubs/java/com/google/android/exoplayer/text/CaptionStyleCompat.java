package com.google.android.exoplayer.text;

import android.graphics.Color;
import android.graphics.Typeface;

// Stands for ExoPlayer 1.x's CaptionStyleCompat. Edge types: 0 none, 2 drop shadow.
public final class CaptionStyleCompat {
    /** White text on black, no window, no edge, the default typeface. */
    public static final CaptionStyleCompat DEFAULT = new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, 0, Color.WHITE, null);

    public final int foregroundColor;
    public final int backgroundColor;
    public final int windowColor;
    public final int edgeType;
    public final int edgeColor;
    public final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.typeface = typeface;
    }
}
