package com.longtailvideo.jwplayer.exoplayer;

import java.util.Map;

// Stands for the JW Player SDK's PlayerControls: loads sources into a player and releases it.
public interface PlayerControls {
    MediaPlayer getPlayer();

    String getSource();

    MediaPlayer load(String source, int contentType, Map<String, String> requestHeaders, long startPosition);

    MediaPlayer load(String source, long startPosition);

    void release(boolean force);
}
