package com.longtailvideo.jwplayer.events;

// Stands for the JW Player SDK's ErrorEvent: a player error's message and its exception, if any.
public final class ErrorEvent {
    public final String message;
    public final Exception exception;

    public ErrorEvent(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }
}
