package com.longtailvideo.jwplayer.media.playlists;

import org.json.JSONException;
import org.json.JSONObject;

// Stands for the JW Player SDK's MediaSource: one file of a playlist item and its type, if given.
public final class MediaSource {
    public String file;
    public String type;

    /** Needs "file"; "type" is optional. */
    public static MediaSource parseJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        MediaSource source = new MediaSource();
        source.file = object.getString("file");
        source.type = object.optString("type", null);
        return source;
    }

    public String getFile() {
        return file;
    }

    public String getType() {
        return type;
    }
}
