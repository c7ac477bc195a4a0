package com.longtailvideo.jwplayer.util;

import com.longtailvideo.jwplayer.media.captions.Caption;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.List;

// Stands for the JW Player SDK's MediaUtil: makes the protocol-relative URLs ("//host/path") of
// parsed playlist items and captions absolute, with https.
public final class MediaUtil {

    public static void processPlaylistItem(PlaylistItem item) {
        item.file = absolute(item.file);
        item.image = absolute(item.image);
        if (item.sources != null) {
            for (MediaSource source : item.sources) {
                source.file = absolute(source.file);
            }
        }
    }

    public static void processCaptions(List<Caption> captions) {
        for (Caption caption : captions) {
            caption.file = absolute(caption.file);
        }
    }

    private static String absolute(String url) {
        return url != null && url.startsWith("//") ? "https:" + url : url;
    }
}
