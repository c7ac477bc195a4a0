package com.longtailvideo.jwplayer.core.playback;

import android.os.SystemClock;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.longtailvideo.jwplayer.core.EventSender;
import com.longtailvideo.jwplayer.core.events.PlayerEventDispatcher;

// Stands for the JW Player SDK's ExoEventListener: reports the item's first frame, timed from its
// creation when the player is created, to the first ready state that plays.
public final class ExoEventListener implements ExoPlayer.Listener {
    private final PlayerEventDispatcher playerEvents;
    private final long createdAt = SystemClock.elapsedRealtime();
    private boolean firstFrameSent;

    public ExoEventListener(EventSender eventSender, PlayerEventDispatcher playerEvents, String mediaId) {
        this.playerEvents = playerEvents;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (!firstFrameSent && playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            firstFrameSent = true;
            playerEvents.onFirstFrame("{\"loadTime\":" + (SystemClock.elapsedRealtime() - createdAt) + "}");
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Errors reach the item as a PlaybackListener, which reports them.
    }
}
