package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

// Stands for ExoPlayer 1.x's player: hands the playing to android.media.MediaPlayer, whose
// preparation, seeks, buffering, completion and errors make its playback state.
public final class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    private final MediaPlayer player = new MediaPlayer();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    // Track types 0 video, 1 audio, 2 text; -1 deselects.
    private final int[] selectedTracks = new int[3];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    private long pendingSeek = -1;
    private int bufferedPercentage;

    public ExoPlayer() {
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (pendingSeek >= 0) {
                player.seekTo((int) pendingSeek);
            }
            if (playWhenReady) {
                player.start();
            }
            setState(STATE_READY);
        });
        player.setOnSeekCompleteListener(mp -> setState(STATE_READY));
        player.setOnCompletionListener(mp -> setState(STATE_ENDED));
        player.setOnBufferingUpdateListener((mp, percent) -> bufferedPercentage = percent);
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(STATE_READY);
            }
            return false;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail(new ExoPlaybackException("MediaPlayer error " + what + ", " + extra));
            return true;
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Starts preparing the URI. A source that cannot be set fails the player once this has
     * returned, as MediaPlayer's own errors do, so listeners added meanwhile hear of it.
     */
    public void prepare(Context context, Uri uri, Map<String, String> headers) {
        try {
            player.setDataSource(context, uri, headers);
            player.prepareAsync();
            setState(STATE_PREPARING);
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> fail(new ExoPlaybackException(e)));
        }
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Playing again after the end starts over from the beginning, as MediaPlayer does. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                player.start();
                if (state == STATE_ENDED) {
                    state = STATE_READY;
                }
            } else {
                player.pause();
            }
        }
        setState(state);
    }

    /** Before preparation ends, the seek waits until it has. */
    public void seekTo(long positionMs) {
        if (prepared) {
            player.seekTo((int) positionMs);
            setState(STATE_BUFFERING);
        } else {
            pendingSeek = positionMs;
        }
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** UNKNOWN_TIME until prepared and for live streams. */
    public long getDuration() {
        return prepared ? player.getDuration() : UNKNOWN_TIME;
    }

    public int getBufferedPercentage() {
        return bufferedPercentage;
    }

    public int getSelectedTrack(int type) {
        return selectedTracks[type];
    }

    /** Deselecting the audio track mutes the player. */
    public void setSelectedTrack(int type, int index) {
        selectedTracks[type] = index;
        if (type == 1) {
            float volume = index == -1 ? 0 : 1;
            player.setVolume(volume, volume);
        }
    }

    /** The formats of the tracks of one type that MediaPlayer reports once prepared. */
    public MediaFormat[] getTrackFormats(int type) {
        List<MediaFormat> formats = new ArrayList<>();
        if (prepared) {
            for (MediaPlayer.TrackInfo info : player.getTrackInfo()) {
                // MediaPlayer numbers the same types from 1.
                if (info.getTrackType() == type + 1) {
                    formats.add(new MediaFormat(String.valueOf(formats.size()), info.getFormat(), info.getLanguage()));
                }
            }
        }
        return formats.toArray(new MediaFormat[0]);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    /** The player is idle afterwards and can be prepared again. */
    public void stop() {
        player.reset();
        prepared = false;
        pendingSeek = -1;
        setState(STATE_IDLE);
    }

    public void release() {
        prepared = false;
        player.release();
    }

    private void setState(int state) {
        this.state = state;
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void fail(ExoPlaybackException error) {
        prepared = false;
        state = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }
}
