/*
 * Builds, owns and tears down one ExoPlayerWrapper at a time for a media URL, and places a video
 * surface and a subtitle layout inside the JWPlayerView. open() creates the wrapper and starts its
 * media source build, and release() tears it down; they must alternate, because open() throws
 * while a player still exists unless locked is set. The playerReady latch hands the new player to
 * surfaceCallback, which may run before open() finishes. Video size, cue and caption style changes
 * are applied to the views through the handler, and suspend()/resume() park and restore the
 * selected track of renderer 0 along with the view.
 */
package com.longtailvideo.jwplayer.exoplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.longtailvideo.jwplayer.BuildConfig;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.EventDispatcher;
import com.longtailvideo.jwplayer.core.PlayerModel;
import com.longtailvideo.jwplayer.utils.ColorUtil;
import com.longtailvideo.jwplayer.utils.UriParser;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.longtailvideo.jwplayer.media.source.MediaUrlType;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * This class controls an embedded ExoPlayerWrapper.
 */
public final class ExoPlayerController implements AudioCapabilitiesReceiver.Listener, PlayerControls,
        MediaPlayer.PlaybackListener, ExoPlayerWrapper.StateListener, EventDispatcher.EventListener {

    /**
     * One cookie store shared by every controller; the constructor makes it the process-wide
     * default CookieHandler, so URL connections that consult the default handler keep their
     * cookies here.
     */
    public static final CookieManager cookieManager = new CookieManager();

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public Context context;
    public ExoPlayerWrapper player;
    public AudioCapabilitiesReceiver audioReceiver;
    public VideoSurfaceView videoView;
    public SubtitleLayout subtitleLayout;
    /**
     * Set by open() and cleared by release(); onAudioCapabilitiesChanged reads it to rebuild the
     * player for the same URL.
     */
    public String currentSource;
    public JWPlayerView playerView;
    public Handler handler;
    public PlayerListener listener;
    public PlayerModel playerModel;
    public EventDispatcher dispatcher;

    // While set, open() keeps the current player instead of creating a new one.
    public boolean locked = false;
    
    /**
     * No player is created here; the audio receiver stays registered for the controller's
     * lifetime, and the default cookie handler is replaced only when it is not already the shared
     * manager.
     */
    public ExoPlayerController(Context context, JWPlayerView playerView, Handler handler, PlayerModel playerModel) {
        this.context = context;
        this.playerView = playerView;
        this.handler = handler;
        this.playerModel = playerModel;
        audioReceiver = new AudioCapabilitiesReceiver(context, this);
        audioReceiver.register();
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Kept from the last open() so a rebuild after an audio capability change sends the same
     * headers.
     */
    protected Map<String, String> requestHeaders;
    /**
     * Reset by each open(); set by the first multi-cue batch so renderer 2's track is deselected
     * only once per player.
     */
    public boolean subtitleSent = false;

    public boolean suspended = false;
    /**
     * Track index of renderer 0 saved by suspend(), or -1 when nothing is saved.
     */
    public int savedPosition = -1;
    /**
     * A fresh latch per open(); counted down once the player field is assigned.
     */
    public CountDownLatch playerReady;

    /**
     * Snapshots the background flag, play-when-ready and position, then releases without detaching
     * the view and reopens the same URL. Passing -1 makes open() infer the content type again, and
     * launch=true notifies the listener of the new wrapper, which needs the background flag set
     * again.
     */
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        if (player == null) {
            return;
        }
        boolean backgrounded = player.backgrounded;
        boolean playWhenReady = player.exoPlayer.getPlayWhenReady();
        long playerPosition = player.getCurrentPosition();
        String source = currentSource;
        release(false);
        open(source, playWhenReady, -1, requestHeaders, playerPosition, true);
        player.setBackgrounded(backgrounded);
    }
    
    @Override
    public void onPlayerError(Exception exception) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Do nothing
    }

    /**
     * Scale mode is 1 by default and 2 when stretching is "fill". The DRM callback comes from the
     * first playlist item whose file, or any of whose sources, equals the URL ignoring case. Only
     * progressive and DASH sources get the DRM wrapper, while Smooth Streaming and HLS get the
     * request headers. A URL that UriParser rejects becomes an IllegalStateException.
     */
    public ExoPlayerWrapper.MediaSourceHolder createMediaSource(String url, int contentType, Map<String, String> requestHeaders) {
        int scaleMode = 1;
        if ("fill".equals(playerModel.config.getStretching())) {
            scaleMode = 2;
        }
        DrmCallbackWrapper drmCallbackWrapper = null;
        String userAgent = UserAgents.getUserAgent(context);
        URI fixedUrl = null;
        List<PlaylistItem> playlist = playerModel.config.getPlaylist();
        // Find the currently playing playlist item and check for a DRM callback
        if (playlist != null) {
            for (PlaylistItem item : playlist) {
                if (item.getFile() != null && item.getFile().equalsIgnoreCase(url)) {
                    drmCallbackWrapper = new DrmCallbackWrapper(item.getMediaDrmCallback());
                    break;
                }

                List<MediaSource> sources = item.getSources();
                if (sources != null) {
                    for (MediaSource source : sources) {
                        if (source.getFile().equalsIgnoreCase(url)) {
                            drmCallbackWrapper = new DrmCallbackWrapper(item.getMediaDrmCallback());
                            break;
                        }
                    }
                }

                // The break above only leaves the sources loop, so this check stops the outer
                // playlist loop as well.
                if (drmCallbackWrapper != null) {
                    break;
                }
            }
        }
        try {
            fixedUrl = UriParser.parse(url);
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("Illegal URI: " + url);
        }
        // Type codes 0 to 3 each pick one source class; for example 3 turns the parsed URL into an
        // android Uri for HLS, and any other code throws.
        switch (contentType) {
            case 0:
                return new ProgressiveMediaSource(context, userAgent, fixedUrl.toString(), drmCallbackWrapper, scaleMode);
            case 1:
                return new DashMediaSource(context, userAgent, fixedUrl.toString(), drmCallbackWrapper, scaleMode);
            case 2:
                return new SmoothStreamingSource(context, userAgent, fixedUrl.toString(), scaleMode, requestHeaders);
            case 3:
                Uri uri = Uri.parse(fixedUrl.toString());
                return new HlsMediaSource(context, userAgent, uri, scaleMode, requestHeaders);
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    /**
     * The view is built on the handler's thread and inserted at index 0, below the subtitle layout
     * at index 1. Registering surfaceCallback lets the surface reach the player once it exists.
     */
    public void attachVideoView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;

                videoView = new VideoSurfaceView(context);
                videoView.setLayoutParams(layoutParams);
                playerView.addView(videoView, 0);
                videoView.getHolder().addCallback(surfaceCallback);
            }
        });
    }

    /**
     * The field is cleared at once so a following attach or resume sees no view and can create one
     * while removal is still queued; the local copy makes the posted task remove the old view.
     */
    public void detachVideoView() {
        final VideoSurfaceView surfaceView = videoView;
        videoView = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (surfaceView != null) {
                    playerView.removeView(surfaceView);
                }
            }
        });
    }

    @Override
    public MediaPlayer getPlayer() {
        return player;
    }

    @Override
    public String getSource() {
        return currentSource;
    }

    /**
     * Does nothing unless suspend() ran; it restores renderer 0's saved track and reattaches the
     * view if it was detached.
     */
    public void resume() {
        if (!suspended) {
            return;
        }

        if (player != null) {
            player.setSelectedTrack(0, savedPosition);
        }
        if (videoView == null) {
            attachVideoView();
        }
        savedPosition = -1;
        suspended = false;
    }

    /**
     * Does nothing without a player. The track index is saved before renderer 0's selection is set
     * to -1, and the surface is cleared before the view is removed.
     */
    public void suspend() {
        if (player != null) {
            suspended = true;
            savedPosition = player.getSelectedTrack(0);
            player.setSelectedTrack(0, -1);
            player.clearSurface();
            detachVideoView();
        }
    }

    /**
     * Starts playback as soon as it is ready and notifies the listener of the new player.
     */
    @Override
    public MediaPlayer load(String source, int contentType, Map<String, String> requestHeaders, long startPosition) {
        return open(source, true, contentType, requestHeaders, startPosition, true);
    }

    /**
     * Infers the content type, sends no headers, does not start playback and does not notify the
     * listener.
     */
    @Override
    public MediaPlayer load(String source, long startPosition) {
        return open(source, false, -1, null, startPosition, false);
    }
    
    /**
     * Precondition: no player, so release() must come first, unless locked, which returns the
     * current player with nothing changed. A startPosition below zero (for example -1) skips the
     * seek. launch decides whether the listener hears of the player.
     */
    public ExoPlayerWrapper open(String source, boolean playOnLoad, int contentType,
            Map<String, String> requestHeaders, long startPosition, boolean launch) {
        if (this.locked) return this.player;
        if (player != null) {
            throw new IllegalStateException("There is still an active player for this ExoPlayerController!");
        }
        currentSource = source;
        this.requestHeaders = requestHeaders;
        
        // Released once the player exists, so a surface created in the meantime can be attached to it.
        playerReady = new CountDownLatch(1);
        
        // When suspended, the view is left for resume() to attach.
        if (videoView == null && !suspended) {
            attachVideoView();
        }
        
        // The layout is created once, on the handler's thread, and kept across players.
        if (subtitleLayout == null) {
            // Initialize subtitle layout
            handler.post(new SubtitleLayoutInitializer(this));
        }
        ExoPlayerWrapper.MediaSourceHolder mediaSource;
        // -1 means the type is inferred from the URI through MediaUrlType.
        if (contentType == -1) {
            // infer the media type
            Uri uri = Uri.parse(source);
            int inferredType = MediaUrlType.inferContentType(uri);
            mediaSource = createMediaSource(source, inferredType, requestHeaders);
        } else {
            mediaSource = createMediaSource(source, contentType, requestHeaders);
        }
        // The field is assigned before countDown(), so a surfaceCreated waiting on the latch sees
        // the new player.
        player = new ExoPlayerWrapper(mediaSource);
        // Now we hand off the player variable
        playerReady.countDown();
        
        if (BuildConfig.statsEnabled) {
            PlaybackStats stats = new PlaybackStats();
            stats.startTime = SystemClock.elapsedRealtime();
            player.addPlaybackListener(stats);
            player.addInfoListener(stats);
            player.stats = stats;
        }
        
        player.setPlayWhenReady(playOnLoad);
        player.addPlaybackListener(ExoPlayerController.this);
        player.addStateListener(ExoPlayerController.this);
        if (startPosition >= 0) {
            player.seekTo(startPosition);
        }

        // A view kept from an earlier player may already hold a valid surface, and no new
        // surfaceCreated will come for it, so it is attached here; otherwise surfaceCallback does
        // it.
        if (videoView != null) {
            Surface surface = videoView.getHolder().getSurface();
            if (surface.isValid()) {
                player.setSurface(surface);
            }
        }

        // Prepare the player for the new source
        if (player.buildState == 3) {
            // A wrapper already in build state 3 is stopped before it is rebuilt.
            player.exoPlayer.stop();
        }
        player.mediaSource.cancel();
        player.videoFormat = null;
        player.videoRenderer = null;
        // Pending builds are cancelled and the old format and renderer are cleared, then state 2
        // is published to state listeners before build() runs.
        player.buildState = 2;
        player.notifyStateChanged();
        player.mediaSource.build(player);

        // Send blank cue data to reset any lingering cues on screen
        dispatchCues(Collections.<Cue>emptyList());
        // A fresh player may deselect renderer 2's track again on its first multi-cue batch.
        subtitleSent = false;
        if (listener != null && launch) {
            listener.onPlayerCreated(this.player);
        }
        
        return player;
    }
    
    /**
     * Sets the size of the playback view in the VideoSurfaceView
     * based on the player config's stretching mode
     * @param width the video width according to ExoPlayer
     * @param height the video height according to ExoPlayer
     * @param unappliedRotationDegrees unused
     * @param pixelWidthHeightRatio the video pixel ratio according to ExoPlayer
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        // Only the three listed modes act. For example, fill with 1920x1080 posts 1920/1080 ≈
        // 1.78, and uniform with 1440x1080 at pixel ratio 1.333 posts about 1.78 too. A zero
        // height gives 1, and none passes the raw pixel size. Every update checks the view,
        // because it may be detached before the task runs.
        final float ratio;
        switch (playerModel.config.getStretching()) {
            case "fill":
                ratio = height > 0 ? (float) width / height : 1;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            videoView.setFillVideoMode(ratio);
                        }
                    }
                });
                break;
            case "uniform":
                ratio = height > 0 ? (width * pixelWidthHeightRatio) / height : 1;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            videoView.setVideoWidthHeightRatio(ratio);
                        }
                    }
                });
                break;
            case "none":
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            videoView.videoWidth = width;
                            videoView.videoHeight = height;
                            videoView.requestLayout();
                        }
                    }
                });
                break;
        }

    }
    
    /**
     * Single batches and empty lists go to the layout. The first batch with several cues sets
     * renderer 2's track to -1 instead, and those cues are not shown.
     */
    @Override
    public void onCues(List<Cue> cues, boolean single) {
        if (single || cues.isEmpty()) {
            dispatchCues(cues);
        } else {
            if (!subtitleSent) {
                subtitleSent = true;
                player.setSelectedTrack(2, -1);
            }
        }
    }
    
    /**
     * Runs on the handler's thread and is dropped if the layout does not exist yet; the dispatcher
     * hears of the update before the cues are set.
     */
    private void dispatchCues(final List<Cue> cues) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (subtitleLayout != null) {
                    dispatcher.onCaptionsUpdated(ExoPlayerController.this);
                    subtitleLayout.setCues(cues);
                }
            }
        });
    }

    /**
     * Right and bottom padding are the layout size minus both given values; for example a width of
     * 1000 with left 50 and right 900 gives 1000 - 900 - 50 = 50.
     */
    @Override
    public void onSubtitleInsets(int left, int top, int right, int bottom) {
        if (subtitleLayout != null) {
            int rightGuess = subtitleLayout.getWidth() - right - left;
            int bottomGuess = subtitleLayout.getHeight() - bottom - top;
            subtitleLayout.setPadding(left, top, rightGuess, bottomGuess);
        }
    }

    /**
     * Does nothing until the layout exists. Each color takes its RGB from the config, falling back
     * to the default style's RGB, and its alpha from a percentage; for example an opacity of 75
     * gives 75 * 255 / 100 = 191 in the top byte.
     */
    public void applyCaptionStyle(PlayerConfig playerConfig) {
        if (subtitleLayout == null) {
            return;
        }
        CaptionStyleCompat defaultStyle = CaptionStyleCompat.DEFAULT;
        int fontRgb = defaultStyle.foregroundColor & 0x00FFFFFF;
        int fontAlpha = playerConfig.getCaptionsFontOpacity() * 255 / 100;
        int fontColor = ColorUtil.parseColor(playerConfig.getCaptionsColor(), fontRgb) | (fontAlpha << 24);

        int bgRgb = defaultStyle.backgroundColor & 0x00FFFFFF;
        int bgAlpha = playerConfig.getCaptionsBackgroundOpacity() * 255 / 100;
        int bgColor = ColorUtil.parseColor(playerConfig.getCaptionsBackgroundColor(), bgRgb) | (bgAlpha << 24);

        int windowRgb = defaultStyle.windowColor & 0x00FFFFFF;
        int windowAlpha = playerConfig.getCaptionsWindowOpacity() * 255 / 100;
        int windowColor = ColorUtil.parseColor(playerConfig.getCaptionsWindowColor(), windowRgb) | (windowAlpha << 24);

        int edgeType = defaultStyle.edgeType;
        // Maps "dropshadow" to 2, and "uniform" and "none" to 0; any other value keeps the default
        // style's edge type.
        switch (playerConfig.getCaptionsEdgeStyle()) {
            case "dropshadow":
                edgeType = 2;
                break;
            case "uniform":
            case "none":
                edgeType = 0;
                break;
            default:
                break;
        }

        // Edge color and typeface come from the default style.
        int edgeColor = defaultStyle.edgeColor;
        int edgeAlpha = edgeColor >>> 24;
        edgeColor = edgeColor & 0x00FFFFFF | (edgeAlpha << 24);
        Typeface typeface = defaultStyle.typeface;
        CaptionStyleCompat captionStyle = new CaptionStyleCompat(fontColor, bgColor, windowColor, edgeType, edgeColor, typeface);
        subtitleLayout.setStyle(captionStyle);
        // The size is set in dp, so it scales with screen density.
        subtitleLayout.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, playerConfig.getCaptionsFontSize());
    }

    /**
     * Clears the source even when there is no player. Setting the player to null is what allows
     * the next open(). The callback from onAudioCapabilitiesChanged passes force=false so the view
     * survives for the rebuilt player.
     */
    @Override
    public void release(boolean force) {
        currentSource = null;
        if (player != null) {
            player.mediaSource.cancel();
            player.buildState = 1;
            player.surface = null;
            player.exoPlayer.release();
            player = null;
        }
        if (force) {
            detachVideoView();
        }
    }

    /**
     * surfaceCreated blocks until open() has assigned the player, then attaches the surface unless
     * open() already did so. Before the first open() the latch is null and nothing happens, and an
     * interrupt skips the attach.
     */
    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (playerReady != null) {
                    playerReady.await();
                    if (player != null && player.surface == null) {
                        player.setSurface(holder.getSurface());
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // nothing
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Drop the surface so a recreated one is attached in surfaceCreated().
            if (player != null) {
                player.clearSurface();
            }
        }
    };

    /**
     * Called from open() only when launch is true, which happens for content-typed loads and audio
     * capability rebuilds.
     */
    public interface PlayerListener {
        void onPlayerCreated(ExoPlayerWrapper player);
    }
}
