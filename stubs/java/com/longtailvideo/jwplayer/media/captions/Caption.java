package com.longtailvideo.jwplayer.media.captions;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;

import java.util.List;

// Stands for the JW Player SDK's Caption: one captions track of an item.
public final class Caption {
    public String file;
    public String label;

    /** Null for the text "null". */
    public static List<Caption> listFromJson(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Caption>>() { }.getType());
    }

    public static List<Caption> listFromJson(JSONArray json) {
        return listFromJson(json.toString());
    }
}
