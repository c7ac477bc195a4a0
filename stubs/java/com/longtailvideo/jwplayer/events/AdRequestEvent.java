package com.longtailvideo.jwplayer.events;

// Stands for the JW Player SDK's AdRequestEvent; no caller here reads a value from it.
public final class AdRequestEvent {
}
