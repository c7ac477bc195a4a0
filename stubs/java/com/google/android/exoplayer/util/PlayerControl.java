package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

// Stands for ExoPlayer 1.x's PlayerControl: starts and pauses a player.
public final class PlayerControl {
    private final ExoPlayer player;

    public PlayerControl(ExoPlayer player) {
        this.player = player;
    }

    public void start() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public boolean canPause() {
        return true;
    }
}
