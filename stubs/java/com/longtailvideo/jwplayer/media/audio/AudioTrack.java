package com.longtailvideo.jwplayer.media.audio;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// Stands for the JW Player SDK's AudioTrack: one audio track of an item.
public final class AudioTrack {
    private String name;
    private String language;
    private String groupId;
    private boolean defaultTrack;
    private boolean autoSelect;

    /** Reads the list under "tracks" of an 'audioTracks' event payload. */
    public static List<AudioTrack> parseJson(JSONObject json) throws JSONException {
        return new Gson().fromJson(json.getJSONArray("tracks").toString(), new TypeToken<List<AudioTrack>>() { }.getType());
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setDefaultTrack(boolean defaultTrack) {
        this.defaultTrack = defaultTrack;
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }
}
