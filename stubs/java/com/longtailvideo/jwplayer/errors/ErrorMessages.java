package com.longtailvideo.jwplayer.errors;

import android.content.Context;

// Stands for the JW Player SDK's ErrorMessages: the player's localized error texts.
public final class ErrorMessages {
    private final Context context;

    public ErrorMessages(Context context) {
        this.context = context;
    }

    public String getString(int id) {
        return context.getString(id);
    }
}
