package com.longtailvideo.jwplayer.media.adaptive;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// Stands for the JW Player SDK's QualityLevel: one video quality, ordered by bitrate.
public final class QualityLevel implements Comparable<QualityLevel> {
    private int trackIndex;
    private int width;
    private int height;
    private int bitrate;
    private String label;

    QualityLevel(int width, int height, int bitrate, String label) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.label = label;
    }

    /** Reads the list under "levels" of a 'levels' event payload. */
    public static List<QualityLevel> parseJson(JSONObject json) throws JSONException {
        return new Gson().fromJson(json.getJSONArray("levels").toString(), new TypeToken<List<QualityLevel>>() { }.getType());
    }

    public static QualityLevel fromJson(JSONObject json) {
        return new Gson().fromJson(json.toString(), QualityLevel.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    @Override
    public int compareTo(QualityLevel other) {
        return Integer.compare(bitrate, other.bitrate);
    }
}
