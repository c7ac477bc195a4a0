package com.longtailvideo.jwplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.configuration.Skin;
import com.longtailvideo.jwplayer.core.EventDispatcher;
import com.longtailvideo.jwplayer.core.EventSender;
import com.longtailvideo.jwplayer.core.PlayerModel;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.core.events.PlayerEventDispatcher;
import com.longtailvideo.jwplayer.core.playback.ExoMediaItem;
import com.longtailvideo.jwplayer.errors.ErrorMessages;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.exoplayer.ExoPlayerController;
import com.longtailvideo.jwplayer.fullscreen.FullscreenHandler;
import com.longtailvideo.jwplayer.fullscreen.FullscreenManager;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collections;
import java.util.List;

/**
 * Stands for the JW Player SDK's player view. It plays its playlist, from the first item on and one
 * item after another, through ExoMediaItem and ExoPlayerController, and stands in for the script
 * side of the player: the events the item sends arrive at send() and go on to the listeners through
 * PlayerEventDispatcher. Its controls are plain views: the item's title and time, and buttons to
 * go back or on 10 s, play or pause, play the next item and toggle fullscreen. Positions are in
 * milliseconds.
 */
public class JWPlayerView extends FrameLayout implements EventSender, ExoMediaItem.Listener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerEventDispatcher events = new PlayerEventDispatcher(handler);
    private final FullscreenManager fullscreenManager = new FullscreenManager();
    private final PlayerModel model;
    private final ExoPlayerController controller;
    private final ExoMediaItem item;
    private List<PlaylistItem> playlist = Collections.emptyList();
    private int playlistIndex;
    private PlayerState state = PlayerState.IDLE;
    private boolean backgroundAudio;
    private boolean fullscreen;
    private final TextView title;
    private final TextView time;
    private final Button playButton;
    private final Button fullscreenButton;

    public JWPlayerView(Context context, PlayerConfig config) {
        super(context);
        model = new PlayerModel(config);
        controller = new ExoPlayerController(context, this, handler, model);
        controller.dispatcher = new EventDispatcher();
        item = new ExoMediaItem(handler, controller, events, config, fullscreenManager, new ErrorMessages(context), this);
        item.eventDispatcher = this;
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        title.setId(R.id.jw_title);
        bar.addView(title);
        time = new TextView(context);
        time.setId(R.id.jw_time);
        bar.addView(time);
        LinearLayout row = new LinearLayout(context);
        bar.addView(row);
        button(row, R.id.jw_rewind, "-10 s", v -> seek(Math.max(0, getPosition() - 10000)));
        playButton = button(row, R.id.jw_play, "Play", v -> {
            if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
                pause();
            } else {
                play();
            }
        });
        button(row, R.id.jw_forward, "+10 s", v -> seek(Math.min(item.getDuration(), getPosition() + 10000)));
        button(row, R.id.jw_next, "Next", v -> playlistItem(playlistIndex + 1));
        fullscreenButton = button(row, R.id.jw_fullscreen, "Fullscreen", v -> setFullscreen(!fullscreen, false));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private Button button(LinearLayout row, int id, String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        row.addView(button);
        return button;
    }

    /** Takes the config's playlist and plays its first item. */
    public void setup(PlayerConfig config) {
        model.config = config;
        item.setConfig(config);
        playlist = config.getPlaylist();
        if (!playlist.isEmpty()) {
            playlistItem(0);
        }
    }

    /** An index past either end of the playlist is ignored. */
    public void playlistItem(int index) {
        if (index < 0 || index >= playlist.size()) {
            return;
        }
        playlistIndex = index;
        title.setText(playlist.get(index).title);
        String file = playlist.get(index).getFile();
        // The item's id is its index; the type is inferred from the file; no duration is given.
        item.load(String.valueOf(index), file, file, null, -1);
        item.play();
    }

    public int getPlaylistIndex() {
        return playlistIndex;
    }

    public void play() {
        item.play();
    }

    /** Only a playing or buffering item pauses. */
    public void pause() {
        if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
            item.pause();
            setState(PlayerState.PAUSED);
        }
    }

    public void seek(long position) {
        item.seek(position / 1000F);
    }

    public long getPosition() {
        return item.getPosition();
    }

    /** Asks the fullscreen handler, then tells the fullscreen listeners. */
    public void setFullscreen(boolean fullscreen, boolean allowRotation) {
        this.fullscreen = fullscreen;
        fullscreenButton.setText(fullscreen ? "Exit fullscreen" : "Fullscreen");
        item.setFullscreen(fullscreen);
        events.onFullscreen("{\"fullscreen\":" + fullscreen + "}");
    }

    public void addOnFullscreenListener(VideoPlayerEvents.OnFullscreenListener listener) {
        events.addFullscreenListener(listener);
    }

    public void setFullscreenHandler(FullscreenHandler handler) {
        fullscreenManager.handler = handler;
    }

    /** There are no controls to style. */
    public void setSkin(Skin skin) {
    }

    /** With background audio, leaving the screen drops only the picture; without, it pauses. */
    public void setBackgroundAudio(boolean backgroundAudio) {
        this.backgroundAudio = backgroundAudio;
    }

    public void onPause() {
        if (backgroundAudio) {
            controller.suspend();
        } else {
            pause();
        }
    }

    public void onResume() {
        controller.resume();
    }

    public void onDestroy() {
        item.stop();
        controller.audioReceiver.unregister();
    }

    public void addOnPlayListener(VideoPlayerEvents.OnPlayListener listener) {
        events.addPlayListener(listener);
    }

    public void removeOnPlayListener(VideoPlayerEvents.OnPlayListener listener) {
        events.removePlayListener(listener);
    }

    public void addOnPauseListener(VideoPlayerEvents.OnPauseListener listener) {
        events.addPauseListener(listener);
    }

    public void removeOnPauseListener(VideoPlayerEvents.OnPauseListener listener) {
        events.removePauseListener(listener);
    }

    /**
     * Reads "triggerEvent('name', mediaId, args...);". State changes, time, seeked and buffer change
     * go on to the listeners; the other events have no listener here.
     */
    @Override
    public void send(String javascript) {
        try {
            JSONArray call = new JSONArray("[" + javascript.substring(javascript.indexOf('(') + 1, javascript.lastIndexOf(')')) + "]");
            switch (call.getString(0)) {
                case "stateChange":
                    // 'states.PLAYING' gives PLAYING.
                    setState(PlayerState.valueOf(call.getString(2).substring("states.".length())));
                    break;
                case "time":
                    time.setText(clock(call.getDouble(2)) + " / " + clock(call.getDouble(3)));
                    events.onTime("{\"position\":\"" + call.get(2) + "\",\"duration\":\"" + call.get(3) + "\"}");
                    break;
                case "seeked":
                    events.onSeeked(null);
                    break;
                case "bufferChange":
                    events.onBufferChange("{\"bufferPercent\":" + call.getInt(2) + "}");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Seconds as m:ss: 75.4 gives 1:15. */
    private static String clock(double seconds) {
        return String.format("%d:%02d", (int) seconds / 60, (int) seconds % 60);
    }

    @Override
    public void sendError(String mediaId, String message, Exception e) {
        events.notifyError(message, e);
    }

    @Override
    public void onLoadStart() {
        setState(PlayerState.BUFFERING);
    }

    @Override
    public void onPlaying() {
        // The item also sends 'states.PLAYING', which send() passes on.
    }

    @Override
    public void onError(Exception e) {
        setState(PlayerState.IDLE);
    }

    /** Tells the listeners of the new state the state before it; a completed item is followed by the next. */
    private void setState(PlayerState newState) {
        String payload = "{\"oldstate\":\"" + state + "\"}";
        state = newState;
        playButton.setText(newState == PlayerState.PLAYING || newState == PlayerState.BUFFERING ? "Pause" : "Play");
        switch (newState) {
            case IDLE:
                events.onIdle(payload);
                break;
            case BUFFERING:
                events.onBuffer(payload);
                break;
            case PLAYING:
                events.onPlay(payload);
                break;
            case PAUSED:
                events.onPause(payload);
                break;
            case COMPLETE:
                events.onComplete(payload);
                if (playlistIndex + 1 < playlist.size()) {
                    playlistItem(playlistIndex + 1);
                } else {
                    events.onPlaylistComplete(payload);
                }
                break;
        }
    }
}
