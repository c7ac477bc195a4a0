package com.longtailvideo.jwplayer.exoplayer;

import com.google.android.exoplayer.MediaFormat;
import com.google.gson.Gson;
import com.longtailvideo.jwplayer.core.EventSender;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.audio.AudioTrack;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// Stands for the JW Player SDK's QualityManager: an item's video levels, audio tracks and caption
// tracks, and which of each is selected.
public final class QualityManager {
    public static final int VIDEO_TRACK = 0;
    public static final int AUDIO_TRACK = 1;
    public static final int CAPTIONS_TRACK = 2;

    public ExoPlayerWrapper player;
    public final EventSender eventSender;
    public final String mediaId;
    public final int[] selectedTracks = new int[3];
    public final List<QualityLevel> qualityLevels = new ArrayList<>();
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public boolean tracksLoaded;
    public boolean captionsLoaded;
    public int captionsType = CAPTIONS_TRACK;

    public QualityManager(ExoPlayerWrapper player, EventSender eventSender, String mediaId) {
        this.player = player;
        this.eventSender = eventSender;
        this.mediaId = mediaId;
    }

    public static MediaFormat[] getVideoFormats(ExoPlayerWrapper player) {
        return player.exoPlayer.getTrackFormats(VIDEO_TRACK);
    }

    public static MediaFormat[] getAudioFormats(ExoPlayerWrapper player) {
        return player.exoPlayer.getTrackFormats(AUDIO_TRACK);
    }

    public static MediaFormat[] getCaptionFormats(ExoPlayerWrapper player) {
        return player.exoPlayer.getTrackFormats(CAPTIONS_TRACK);
    }

    public static String toJson(List<?> items) {
        return new Gson().toJson(items);
    }

    public void setSelectedTrack(int type, int index) {
        selectedTracks[type] = index;
        player.setSelectedTrack(type, index);
    }

    /** Sends the caption tracks, named by language, as a 'captionsList' event. */
    public void setCaptionFormats(MediaFormat[] formats) {
        List<String> languages = new ArrayList<>();
        for (MediaFormat format : formats) {
            languages.add(format.language);
        }
        eventSender.send("triggerEvent('captionsList', " + JSONObject.quote(mediaId) + ", " + toJson(languages) + ");");
        captionsLoaded = true;
    }
}
