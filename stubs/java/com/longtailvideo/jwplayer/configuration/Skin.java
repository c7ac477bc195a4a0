package com.longtailvideo.jwplayer.configuration;

// Stands for the JW Player SDK's Skin.
public enum Skin {
    ROUNDSTER
}
