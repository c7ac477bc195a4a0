package com.longtailvideo.jwplayer.events;

// Stands for the JW Player SDK's AdClickEvent; no caller here reads a value from it.
public final class AdClickEvent {
}
