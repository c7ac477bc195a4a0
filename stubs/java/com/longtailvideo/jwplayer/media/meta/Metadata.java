package com.longtailvideo.jwplayer.media.meta;

import org.json.JSONObject;

// Stands for the JW Player SDK's Metadata: the metadata of the playing item as sent.
public final class Metadata {
    public final JSONObject values;

    public Metadata(JSONObject values) {
        this.values = values;
    }

    public static Metadata parseJson(JSONObject json) {
        return new Metadata(json);
    }
}
