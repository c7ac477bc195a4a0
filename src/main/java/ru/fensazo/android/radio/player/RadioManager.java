package ru.fensazo.android.radio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays one radio stream at a time through MediaPlayer and posts its status on EventBus as a
 * String: "PlaybackStatus_LOADING", "_PLAYING", "_PAUSED", "_STOPPED" or "_ERROR". One instance
 * serves the whole app; bind() readies its player and unbind() stops and frees it.
 */
public class RadioManager {

	public static RadioManager instance;

	public final Context context;
	public MediaPlayer player;
	public String streamUrl;
	public boolean prepared;

	public RadioManager(final Context context) {
		this.context = context;
	}

	public static RadioManager with(final Context context) {
		if (instance == null) {
			instance = new RadioManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Does nothing while a player is bound, so calling it on every resume keeps the stream going.
	 */
	public void bind() {
		if (player != null) {
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(mp -> {
			prepared = true;
			start();
		});
		player.setOnCompletionListener(mp -> post("STOPPED"));
		player.setOnErrorListener((mp, what, extra) -> {
			fail();
			return true;
		});
	}

	public void unbind() {
		if (player != null) {
			player.release();
			player = null;
			streamUrl = null;
			prepared = false;
			post("STOPPED");
		}
	}

	/**
	 * The stream that is on pauses or plays on; another stream replaces it. Taps while a stream
	 * still loads are ignored.
	 */
	public void playOrPause(final String streamUrl) {
		if (streamUrl.equals(this.streamUrl)) {
			if (!prepared) {
				return;
			}
			if (player.isPlaying()) {
				player.pause();
				post("PAUSED");
			} else {
				start();
			}
			return;
		}
		player.reset();
		prepared = false;
		this.streamUrl = streamUrl;
		try {
			player.setDataSource(context, Uri.parse(streamUrl));
			player.prepareAsync();
			post("LOADING");
		} catch (Exception e) {
			fail();
		}
	}

	private void start() {
		player.start();
		post("PLAYING");
	}

	/**
	 * Clears the stream, so the next tap loads it again.
	 */
	private void fail() {
		player.reset();
		streamUrl = null;
		prepared = false;
		post("ERROR");
	}

	private void post(final String status) {
		EventBus.getDefault().post("PlaybackStatus_" + status);
	}
}
