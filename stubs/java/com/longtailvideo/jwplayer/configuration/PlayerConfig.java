package com.longtailvideo.jwplayer.configuration;

import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.Collections;
import java.util.List;

// Stands for the JW Player SDK's PlayerConfig: the playlist, with the default stretching and
// caption style.
public final class PlayerConfig {
    private final List<PlaylistItem> playlist;

    private PlayerConfig(List<PlaylistItem> playlist) {
        this.playlist = playlist;
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    /** One of "uniform", "fill" or "none". */
    public String getStretching() {
        return "uniform";
    }

    /** Opacities are percentages; colours are "#rrggbb", or null for the default style's. */
    public int getCaptionsFontOpacity() {
        return 100;
    }

    public String getCaptionsColor() {
        return null;
    }

    public int getCaptionsBackgroundOpacity() {
        return 100;
    }

    public String getCaptionsBackgroundColor() {
        return null;
    }

    public int getCaptionsWindowOpacity() {
        return 0;
    }

    public String getCaptionsWindowColor() {
        return null;
    }

    /** One of "dropshadow", "uniform" or "none". */
    public String getCaptionsEdgeStyle() {
        return "none";
    }

    /** In density-independent pixels. */
    public int getCaptionsFontSize() {
        return 14;
    }

    public static final class Builder {
        private List<PlaylistItem> playlist = Collections.emptyList();

        public Builder playlist(List<PlaylistItem> playlist) {
            this.playlist = playlist;
            return this;
        }

        public PlayerConfig build() {
            return new PlayerConfig(playlist);
        }
    }
}
