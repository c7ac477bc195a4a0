package com.longtailvideo.jwplayer.exoplayer;

// Stands for the JW Player SDK's MediaPlayer: a player that the playback side loads media into.
public interface MediaPlayer {

    interface PlaybackListener {
        /** Not every listener reports errors; the media item does. */
        default void onError(Exception e) {
        }
    }
}
