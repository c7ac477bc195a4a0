package com.longtailvideo.jwplayer.ads;

import android.os.Handler;

import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Stands for the JW Player SDK's AdHandler: the ad schedule around an item's content, the ad
// listeners, and who hears that the content and its ads are complete.
public final class AdHandler {
    public Handler handler;
    public Schedule schedule;
    public final List<AdListener> listeners = new CopyOnWriteArrayList<>();
    public VideoPlayerEvents.OnCompleteListener completionListener;

    public interface Schedule {
        boolean isContentPlayable();

        void onContentComplete();

        boolean hasPostroll();
    }
}
