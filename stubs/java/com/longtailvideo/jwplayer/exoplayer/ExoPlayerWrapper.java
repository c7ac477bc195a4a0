package com.longtailvideo.jwplayer.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.PlayerControl;
import com.longtailvideo.jwplayer.core.playback.ExoEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

// Stands for the JW Player SDK's ExoPlayerWrapper: an ExoPlayer 1.x player with the source it
// builds and the listeners that hear its state and errors.
public final class ExoPlayerWrapper implements MediaPlayer, ExoPlayer.Listener {
    public final ExoPlayer exoPlayer = new ExoPlayer();
    public final PlayerControl control = new PlayerControl(exoPlayer);
    public final MediaSourceHolder mediaSource;
    // 1 idle, 2 building the source, 3 built.
    public int buildState = 1;
    // MediaPlayer renders the video itself, so no format or renderer is kept for it.
    public Format videoFormat;
    public MediaCodecTrackRenderer videoRenderer;
    public Surface surface;
    public boolean backgrounded;
    public ExoEventListener eventListener;
    public PlaybackStats stats;

    private final CopyOnWriteArraySet<PlaybackListener> playbackListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<StateListener> stateListeners = new CopyOnWriteArraySet<>();
    private boolean lastPlayWhenReady;
    private int lastState = ExoPlayer.STATE_IDLE;

    public ExoPlayerWrapper(MediaSourceHolder mediaSource) {
        this.mediaSource = mediaSource;
        exoPlayer.addListener(this);
    }

    public void addPlaybackListener(PlaybackListener listener) {
        playbackListeners.add(listener);
    }

    public void addInfoListener(PlaybackListener listener) {
        playbackListeners.add(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /** MediaPlayer hands over no cues, so cue listeners are not kept. */
    public void addCueListener(CueListener listener) {
    }

    public void addListener(ExoEventListener listener) {
        exoPlayer.addListener(listener);
    }

    /** The preparing state while the source is built, else the player's own state. */
    public int getPlaybackState() {
        return buildState == 2 ? ExoPlayer.STATE_PREPARING : exoPlayer.getPlaybackState();
    }

    /** Tells the state listeners when the play-when-ready flag or the playback state has changed. */
    public void notifyStateChanged() {
        boolean playWhenReady = exoPlayer.getPlayWhenReady();
        int state = getPlaybackState();
        if (playWhenReady != lastPlayWhenReady || state != lastState) {
            lastPlayWhenReady = playWhenReady;
            lastState = state;
            for (StateListener listener : stateListeners) {
                listener.onStateChanged(playWhenReady, state);
            }
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        notifyStateChanged();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        for (PlaybackListener listener : playbackListeners) {
            listener.onError(error);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        exoPlayer.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return exoPlayer.getDuration();
    }

    /** Track types: 0 video, 1 audio, 2 text; index -1 deselects. */
    public int getSelectedTrack(int type) {
        return exoPlayer.getSelectedTrack(type);
    }

    public void setSelectedTrack(int type, int index) {
        exoPlayer.setSelectedTrack(type, index);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        exoPlayer.setSurface(surface);
    }

    public void clearSurface() {
        setSurface(null);
    }

    /** In the background the picture is dropped and the sound goes on. */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
        if (backgrounded) {
            clearSurface();
        }
    }

    /**
     * A source for the player: its URI, with the user agent among the request headers. The DRM
     * callback and scale mode that some sources take are not used: MediaPlayer plays clear media,
     * and VideoSurfaceView sizes the picture.
     */
    public static class MediaSourceHolder {
        private final Context context;
        private final Uri uri;
        private final Map<String, String> headers = new HashMap<>();

        public MediaSourceHolder(Context context, String userAgent, Uri uri, Map<String, String> requestHeaders) {
            this.context = context;
            this.uri = uri;
            if (requestHeaders != null) {
                headers.putAll(requestHeaders);
            }
            headers.put("User-Agent", userAgent);
        }

        public void build(ExoPlayerWrapper player) {
            player.exoPlayer.prepare(context, uri, headers);
            player.buildState = 3;
            player.notifyStateChanged();
        }

        /** The build is not asynchronous here: MediaPlayer prepares itself, so there is nothing to cancel. */
        public void cancel() {
        }
    }

    public interface StateListener {
        /** The controller does not follow the state; the media item does. */
        default void onStateChanged(boolean playWhenReady, int playbackState) {
        }
    }

    public interface CueListener {
        void onCues(List<Cue> cues, boolean containsFirstCuesUs);
    }
}
