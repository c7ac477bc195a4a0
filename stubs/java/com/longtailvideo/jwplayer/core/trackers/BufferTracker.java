package com.longtailvideo.jwplayer.core.trackers;

import com.longtailvideo.jwplayer.core.EventSender;
import com.longtailvideo.jwplayer.core.playback.ExoMediaItem;
import com.longtailvideo.jwplayer.exoplayer.ExoPlayerWrapper;

import org.json.JSONObject;

// Stands for the JW Player SDK's BufferTracker: while started, sends how much of the item the
// player has buffered every 500 ms as a 'bufferChange' event.
public final class BufferTracker implements Runnable {
    private final EventSender eventSender;
    private final ExoPlayerWrapper player;
    private final ExoMediaItem item;

    public BufferTracker(EventSender eventSender, ExoPlayerWrapper player, ExoMediaItem item) {
        this.eventSender = eventSender;
        this.player = player;
        this.item = item;
    }

    public void start() {
        stop();
        run();
    }

    public void stop() {
        item.handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        eventSender.send("triggerEvent('bufferChange', " + JSONObject.quote(item.getMediaId()) + ", "
                + player.exoPlayer.getBufferedPercentage() + ");");
        item.handler.postDelayed(this, 500);
    }
}
