package ru.fensazo.android.mediaplayer;

import android.app.Service;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

/**
 * Media session around a player view: media buttons and system controls play and pause the view,
 * and the session's playback state follows the view's play and pause events.
 */
public class MediaSessionManager implements VideoPlayerEvents.OnPlayListener, VideoPlayerEvents.OnPauseListener {

	public final MediaSessionCompat mediaSession;
	public final JWPlayerView playerView;

	public MediaSessionManager(final Service service, final JWPlayerView playerView) {
		this.playerView = playerView;
		mediaSession = new MediaSessionCompat(service, "MediaSessionManager");
		mediaSession.setCallback(new MediaSessionCompat.Callback() {
			@Override public void onPlay() {
				playerView.play();
			}

			@Override public void onPause() {
				playerView.pause();
			}
		});
		setState(PlaybackStateCompat.STATE_NONE);
		mediaSession.setActive(true);
		playerView.addOnPlayListener(this);
		playerView.addOnPauseListener(this);
	}

	public MediaSessionCompat getMediaSession() {
		return mediaSession;
	}

	public void release() {
		playerView.removeOnPlayListener(this);
		playerView.removeOnPauseListener(this);
		mediaSession.release();
	}

	@Override public void onPlay(PlayerState oldState) {
		setState(PlaybackStateCompat.STATE_PLAYING);
	}

	@Override public void onPause(PlayerState oldState) {
		setState(PlaybackStateCompat.STATE_PAUSED);
	}

	/**
	 * The actions tell the session which of play and pause a play/pause button means.
	 */
	private void setState(int state) {
		mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE)
				.setState(state, playerView.getPosition(), 1f)
				.build());
	}
}
