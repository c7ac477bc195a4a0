/*
 * Bound service that owns the media session for the active player. Clients bind, get the service
 * from MediaPlaybackServiceBinder and call setActivePlayer, which releases any previous
 * MediaSessionManager before creating one for the new player view. Media button intents delivered
 * to onStartCommand are passed to that session when one exists.
 */
package ru.fensazo.android.mediaplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.media.session.MediaButtonReceiver;

import com.longtailvideo.jwplayer.JWPlayerView;

public class MediaPlaybackService extends Service {

	public MediaSessionManager sessionManager;
	public final Binder binder = new MediaPlaybackServiceBinder();

	public class MediaPlaybackServiceBinder extends Binder {
		public MediaPlaybackService getService() {
			return MediaPlaybackService.this;
		}
	}

	@Nullable
	@Override public IBinder onBind(final Intent intent) {
		return binder;
	}

	/**
	 * When the last client unbinds, the session is released and the service stops itself;
	 * returning false means onRebind is not called for later binds.
	 */
	@Override public boolean onUnbind(final Intent intent) {
		if (sessionManager != null) {
			sessionManager.release();
			sessionManager = null;
		}
		stopSelf();
		return false;
	}

	@Override public void onDestroy() {
		if (sessionManager != null) {
			sessionManager.release();
			sessionManager = null;
		}
	}

	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (sessionManager != null) {
			MediaButtonReceiver.handleIntent(sessionManager.getMediaSession(), intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void setActivePlayer(final JWPlayerView playerView) {
		if (sessionManager != null) {
			sessionManager.release();
		}
		sessionManager = new MediaSessionManager(this, playerView);
	}
}
