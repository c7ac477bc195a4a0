package com.longtailvideo.jwplayer.events;

// Stands for the JW Player SDK's BufferChangeEvent: how much of the item is buffered.
public final class BufferChangeEvent {
    public final int bufferPercent;

    public BufferChangeEvent(int bufferPercent) {
        this.bufferPercent = bufferPercent;
    }
}
