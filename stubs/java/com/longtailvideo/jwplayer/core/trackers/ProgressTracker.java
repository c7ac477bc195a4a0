package com.longtailvideo.jwplayer.core.trackers;

import com.longtailvideo.jwplayer.core.EventSender;
import com.longtailvideo.jwplayer.core.playback.ExoMediaItem;

import org.json.JSONObject;

// Stands for the JW Player SDK's ProgressTracker: while started, sends the item's position and
// duration in seconds every 100 ms as a 'time' event.
public final class ProgressTracker implements Runnable {
    private final EventSender eventSender;
    private final ExoMediaItem item;

    public ProgressTracker(EventSender eventSender, ExoMediaItem item) {
        this.eventSender = eventSender;
        this.item = item;
    }

    public void start() {
        stop();
        run();
    }

    public void stop() {
        item.handler.removeCallbacks(this);
    }

    public void update() {
        eventSender.send("triggerEvent('time', " + JSONObject.quote(item.getMediaId()) + ", "
                + item.getPosition() / 1000F + ", " + item.getDuration() / 1000F + ");");
    }

    @Override
    public void run() {
        update();
        item.handler.postDelayed(this, 100);
    }
}
