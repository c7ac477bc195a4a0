package com.longtailvideo.jwplayer.utils;

import android.graphics.Color;

// Stands for the JW Player SDK's ColorUtil.
public final class ColorUtil {

    /** The RGB of "#rrggbb" or "rrggbb", or defaultRgb when no colour is given. */
    public static int parseColor(String color, int defaultRgb) {
        if (color == null) {
            return defaultRgb;
        }
        return Color.parseColor(color.startsWith("#") ? color : "#" + color) & 0x00FFFFFF;
    }
}
