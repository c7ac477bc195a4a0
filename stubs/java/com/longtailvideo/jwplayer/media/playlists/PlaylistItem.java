package com.longtailvideo.jwplayer.media.playlists;

import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.List;

// Stands for the JW Player SDK's PlaylistItem: a file to play, with its image, title, description
// and any further sources.
public final class PlaylistItem {
    public String file;
    public String image;
    public String title;
    public String description;
    public List<MediaSource> sources;

    public static List<PlaylistItem> listFromJson(String json) {
        return new Gson().fromJson(json, new TypeToken<List<PlaylistItem>>() { }.getType());
    }

    public static PlaylistItem parseJson(JSONObject json) {
        return new Gson().fromJson(json.toString(), PlaylistItem.class);
    }

    public String getFile() {
        return file;
    }

    public List<MediaSource> getSources() {
        return sources;
    }

    /** Items here carry no DRM: the builder takes none, and MediaPlayer plays clear media. */
    public MediaDrmCallback getMediaDrmCallback() {
        return null;
    }

    public static final class Builder {
        private final PlaylistItem item = new PlaylistItem();

        public Builder file(String file) {
            item.file = file;
            return this;
        }

        public Builder image(String image) {
            item.image = image;
            return this;
        }

        public Builder title(String title) {
            item.title = title;
            return this;
        }

        public Builder description(String description) {
            item.description = description;
            return this;
        }

        public PlaylistItem build() {
            return item;
        }
    }
}
