package com.longtailvideo.jwplayer.media.source;

import android.net.Uri;

import java.util.Locale;

// Stands for the JW Player SDK's MediaUrlType: the content type of a media type name or URL.
public final class MediaUrlType {

    /** 0 progressive, 1 DASH, 2 Smooth Streaming, 3 HLS. */
    public static int inferContentType(String type) {
        String s = String.valueOf(type).toLowerCase(Locale.US);
        if (s.equals("hls") || s.contains(".m3u8")) {
            return 3;
        } else if (s.equals("dash") || s.contains(".mpd")) {
            return 1;
        } else if (s.contains(".ism")) {
            return 2;
        }
        return 0;
    }

    public static int inferContentType(Uri uri) {
        return inferContentType(uri.getPath());
    }
}
