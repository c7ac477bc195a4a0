package ru.fensazo.android.radio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays one radio stream at a time through MediaPlayer and posts "PlaybackStatus_ERROR" on
 * EventBus when a stream fails. One instance serves the whole app; bind() readies its player and
 * unbind() stops and frees it.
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
		} catch (Exception e) {
			fail();
		}
	}

	private void start() {
		player.start();
	}

	/**
	 * Clears the stream, so the next tap loads it again.
	 */
	private void fail() {
		player.reset();
		streamUrl = null;
		prepared = false;
		EventBus.getDefault().post("PlaybackStatus_ERROR");
	}
}
