package com.longtailvideo.jwplayer.exoplayer;

// Stands for the JW Player SDK's PlaybackStats, kept when BuildConfig.statsEnabled is set: when
// playback started.
public final class PlaybackStats implements MediaPlayer.PlaybackListener {
    public long startTime;
}
