package com.longtailvideo.jwplayer.util;

// Stands for the JW Player SDK's TimeUtil.
public final class TimeUtil {

    /** Seconds as text to milliseconds: "12.5" gives 12500. Throws NumberFormatException. */
    public static long parseTime(String seconds) {
        return (long) (Double.parseDouble(seconds) * 1000);
    }
}
