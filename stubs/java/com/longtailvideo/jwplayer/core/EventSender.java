package com.longtailvideo.jwplayer.core;

// Stands for the JW Player SDK's EventSender: the channel from the playback side to the player.
public interface EventSender {
    /** Sends a script call such as "triggerEvent('stateChange', id, 'states.PLAYING');". */
    void send(String javascript);

    void sendError(String mediaId, String message, Exception e);
}
