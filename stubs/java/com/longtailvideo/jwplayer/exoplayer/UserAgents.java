package com.longtailvideo.jwplayer.exoplayer;

import android.content.Context;

// Stands for the JW Player SDK's UserAgents.
public final class UserAgents {

    /** The app's package name followed by the system's HTTP user agent. */
    public static String getUserAgent(Context context) {
        return context.getPackageName() + " " + System.getProperty("http.agent");
    }
}
