package com.longtailvideo.jwplayer.core;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;

// Stands for the JW Player SDK's PlayerModel: the configuration the player was set up with.
public final class PlayerModel {
    public PlayerConfig config;

    public PlayerModel(PlayerConfig config) {
        this.config = config;
    }
}
