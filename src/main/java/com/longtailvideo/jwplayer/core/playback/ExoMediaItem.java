/*
 * Adapts an ExoPlayer-based player to the BaseMediaItem contract and turns player callbacks into
 * script event strings sent through eventDispatcher. Commands such as load, seek, play and pause
 * post their work to the handler, so the work runs on that handler's thread in call order. load
 * resets state and releases the old player, then asks mediaLoader to open the URL. onPlayerCreated
 * wires listeners and a new QualityManager into the player it receives. State, time-range and
 * track callbacks then update the live/DVR flags, trackers and track lists, and registered
 * Listeners hear of load start, playing and errors.
 */
package com.longtailvideo.jwplayer.core.playback;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.PlayerControl;
import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.ads.AdHandler;
import com.longtailvideo.jwplayer.ads.AdHandler$1;
import com.longtailvideo.jwplayer.ads.AdListener;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.EventSender;
import com.longtailvideo.jwplayer.core.events.PlayerEventDispatcher;
import com.longtailvideo.jwplayer.core.trackers.BufferTracker;
import com.longtailvideo.jwplayer.core.trackers.ProgressTracker;
import com.longtailvideo.jwplayer.errors.ErrorMessages;
import com.longtailvideo.jwplayer.exoplayer.ExoPlayerController;
import com.longtailvideo.jwplayer.exoplayer.ExoPlayerWrapper;
import com.longtailvideo.jwplayer.exoplayer.MediaPlayer;
import com.longtailvideo.jwplayer.exoplayer.QualityManager;
import com.longtailvideo.jwplayer.fullscreen.FullscreenManager;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevelFactory;
import com.longtailvideo.jwplayer.media.audio.AudioTrack;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.source.MediaUrlType;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ExoMediaItem extends BaseMediaItem implements ExoPlayerController.PlayerListener,
    MediaPlayer.PlaybackListener, ExoPlayerWrapper.StateListener, ExoPlayerWrapper.CueListener, EventListener {

  /**
   * Expected duration in ms taken from load, or -1 when unknown.
   */
  public long durationMs = -1;
  public int contentType;
  /**
   * Milliseconds accumulated by addOffset and subtracted from the DVR position; seek and
   * resetState set it back to 0.
   */
  public long timeOffset;
  public ExoPlayerController mediaLoader;
  public PlayerControl playerControl;
  public ProgressTracker progressTracker;
  public ExoPlayerWrapper player;
  public PlayerEventDispatcher playerEvents;
  public BufferTracker bufferTracker;
  public boolean buffering;
  public Handler handler;
  public FullscreenManager fullscreenManager;
  public QualityManager qualityManager;
  public ErrorMessages errorMessages;

  /**
   * Last state from onStateChanged; updateLiveState does nothing while it is idle or preparing.
   */
  public int playbackState = ExoPlayer.STATE_IDLE;
  /**
   * Set by pause on DVR streams; play reopens the media once resumeAt has passed.
   */
  public boolean resumePending = false;
  public long resumeAt = 0; //System time the resume window expires.
  public int selectedAudioTrack = 0;

  /**
   * Bounds of the seekable window from onTimeRangeChanged; rangeDuration decides DVR mode and
   * resolves negative seek positions.
   */
  public long rangeStart;
  public long rangeEnd;
  public long rangeDuration;
  public boolean isDvr;
  public boolean isLive;
  public AdHandler adHandler;
  public boolean bufferingAfterSeek;
  public boolean seekInProgress;
  public boolean captionsPending = false;
  public boolean itemLoaded;
  /**
   * -1 means no caption track chosen; any other value is reapplied to each new QualityManager.
   */
  public int selectedCaptionTrack = -1;
  public int[] selectedTracks;
  /**
   * A copy-on-write set, so iterating in handler callbacks does not conflict with additions, and a
   * listener added twice is held once.
   */
  public CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
  public boolean muted = false;
  /**
   * URL that was current when muting or choosing audio; restoreTrackSelection compares it with the
   * media URL to tell whether the saved audio choice belongs to this item.
   */
  public String lastMediaUrl;
  /**
   * Thread waiting for a player so that a seekToMs issued before onPlayerCreated can still run;
   * volatile because it is read and cleared from several threads.
   */
  private volatile Thread pendingSeekThread;

  public ExoMediaItem(Handler handler, ExoPlayerController mediaLoaderBuilder,
                      PlayerEventDispatcher playerEvents, PlayerConfig playerConfig,
                      FullscreenManager fullscreenManager, ErrorMessages errorMessages,
                      @NonNull Listener listener) {
    super(playerConfig);
    this.handler = handler;
    this.mediaLoader = mediaLoaderBuilder;
    this.playerEvents = playerEvents;
    this.fullscreenManager = fullscreenManager;
    this.errorMessages = errorMessages;
    // The listener is registered before any load, so it receives onLoadStart from the first one.
    listeners.add(listener);
  }

  @Override
  public void load(String mediaId, String mediaUrl, String mediaType, String params,
                   float duration) {
    // super.load runs synchronously, so id, URL and params are set before the posted reset and
    // open read them.
    super.load(mediaId, mediaUrl, mediaType, params, duration);
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (Listener listener : listeners) {
          listener.onLoadStart();
        }
        itemLoaded = false;
        seekInProgress = false;
        contentType = MediaUrlType.inferContentType(mediaType);
        // Seconds to ms, e.g. 12.5 becomes 12500; -1 passes through as unknown.
        durationMs = duration != -1 ? (int) (duration * 1000F) : -1;
        selectedAudioTrack = 0;
        resetState();
        // The previous player is released before loadMedia(false) opens the new URL without
        // autostart.
        resetPlayer(true);
        loadMedia(false);
      }
    });
  }

  @Override
  public int getContentType() {
    return contentType;
  }

  @Override
  public void seek(final float f) {
    super.seek(f);
    handler.post(new Runnable() {
      @Override
      public void run() {
        timeOffset = 0;
        // Seconds to ms; a negative value counts back from the end of the window, e.g. -30 with
        // rangeDuration 120000 seeks to 90000.
        float pos = f * 1000F;
        if (pos < 0F) {
          pos += rangeDuration;
        }
        // Makes the next READY state send 'seeked' and refresh progress reporting.
        seekInProgress = true;
        stopProgressTracker();
        player.seekTo((int) pos);
        // Playback resumes after every seek, even if it was paused before.
        player.setPlayWhenReady(true);
      }
    });
  }

  @Override
  public void seekToMs(final long offset) {
    // Without a player, a background thread polls every 200 ms until onPlayerCreated sets one and
    // then seeks; a newer request or stop interrupts the earlier waiter.
    if (player != null) {
      player.seekTo(offset);
    } else {
      cancelPendingSeek();
      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            while (player == null) {
              Thread.sleep(200);
            }
            player.seekTo(offset);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      });
      pendingSeekThread = t;
      t.start();
    }
  }

  @Override
  public void play() {
    super.play();
    handler.post(new Runnable() {
      @Override
      public void run() {
        AdHandler adHandler = ExoMediaItem.this.adHandler;
        if (adHandler != null) {
          // While the ad schedule says content is not playable yet, the request goes to the ad
          // listeners and playback is not started.
          boolean contentPlayable = adHandler.schedule == null || adHandler.schedule.isContentPlayable();
          if (!contentPlayable) {
            for (AdListener listener : adHandler.listeners) {
              listener.onContentPlayRequested();
            }
            return;
          }
        }
        playerControl.start();
        // Once the resume time set by pause lies in the past, the item is reset and reopened with
        // autostart.
        if ((resumePending && resumeAt < System.currentTimeMillis())) {
          resetState();
          resetPlayer(false);
          loadMedia(true);
        }
      }
    });
  }

  @Override
  public void pause() {
    super.pause();
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (isDvr && player != null) {
          // The resume window is now plus the playback offset, e.g. position 60000 with timeOffset
          // 0 lets play resume without reopening for the next 60 s.
          long playOffset = player.getCurrentPosition() - timeOffset;
          resumeAt = System.currentTimeMillis() + playOffset;
          resumePending = true;
        }
        stopProgressTracker();
        // Pauses only when a player is open and the control reports that it can pause.
        if (player != null && mediaLoader != null && playerControl.canPause()) {
          playerControl.pause();
        }
      }
    });
  }

  @Override
  public void stop() {
    super.stop();
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Cancels a waiting seekToMs thread first so that it does not seek the next player that
        // gets created.
        cancelPendingSeek();
        resetPlayer(true);
      }
    });
  }

  private void cancelPendingSeek() {
    // Reads the volatile field once so the null check and the interrupt act on the same thread.
    Thread t = pendingSeekThread;
    if (t != null) {
      t.interrupt();
      pendingSeekThread = null;
    }
  }

  @Override
  public void setConfig(PlayerConfig config) {
    super.setConfig(config);
    // Unlike the posted commands, the caption style is applied to the loader immediately.
    mediaLoader.applyCaptionStyle(config);
  }

  public void stopProgressTracker() {
    if (progressTracker != null) {
      progressTracker.stop();
    }
  }

  public void stopBufferTracker() {
    if (bufferTracker != null) {
      bufferTracker.stop();
    }
  }

  /**
   * Created on demand; resetPlayer nulls the trackers, so the next player gets new ones.
   */
  public void createProgressTracker() {
    if (progressTracker == null) {
      progressTracker = new ProgressTracker(eventDispatcher, this);
    }
  }

  public void createBufferTracker() {
    if (bufferTracker == null) {
      // The buffer tracker is bound to the player current at creation time.
      bufferTracker = new BufferTracker(eventDispatcher, player, this);
    }
  }

  public void updateLiveState() {
    if (playbackState == ExoPlayer.STATE_IDLE || playbackState == ExoPlayer.STATE_PREPARING) {
      return;
    }
    // Live means the player reports an unknown duration; DVR also needs a window longer than
    // 120000 ms, e.g. a 90000 ms window is live but not DVR.
    isLive = (player.getDuration() == ExoPlayer.UNKNOWN_TIME);
    isDvr = isLive && rangeDuration > 2 * 60 * 1000;
  }

  /**
   * Clears live/DVR flags, window bounds, offset and resume data; load and resetPlayer both call
   * it.
   */
  public void resetState() {
    isDvr = false;
    isLive = false;
    rangeStart = 0;
    rangeEnd = 0;
    rangeDuration = 0;
    timeOffset = 0;
    playbackState = ExoPlayer.STATE_IDLE;
    resumePending = false;
    resumeAt = 0;
  }

  @Override
  public void setQualityLevel(final int level) {
    super.setQualityLevel(level);
    handler.post(new Runnable() {
      @Override
      public void run() {
        qualityManager.setSelectedTrack(QualityManager.VIDEO_TRACK, level);
      }
    });
  }

  @Override
  public void setMuted(final boolean state) {
    super.setMuted(state);
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Muting works through track selection: restoreTrackSelection deselects audio, and
        // lastMediaUrl marks the current audio choice as belonging to this URL.
        muted = state;
        lastMediaUrl = getMediaUrl();
        restoreTrackSelection();
      }
    });
  }

  public void resetPlayer(boolean forward) {
    stopProgressTracker();
    stopBufferTracker();
    resetState();
    progressTracker = null;
    bufferTracker = null;
    // forward is passed straight to the loader's release.
    mediaLoader.release(forward);
    // Detaches this item from the loader until loadMedia registers it again.
    mediaLoader.listener = null;
    player = null;
    // Clearing the caption choice here means a new item starts without captions.
    selectedCaptionTrack = -1;
  }

  @Override
  public void setAudioTrack(final int trackIndex) {
    super.setAudioTrack(trackIndex);
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (qualityManager != null) {
          qualityManager.setSelectedTrack(QualityManager.AUDIO_TRACK, trackIndex);
        }
        // Recording URL and index lets restoreTrackSelection reselect this track after unmuting or
        // for a new player on the same URL.
        lastMediaUrl = getMediaUrl();
        selectedAudioTrack = trackIndex;
      }
    });
  }
  @Override
  public void setCaptionTrack(final int captionTrack) {
    super.setCaptionTrack(captionTrack);
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (qualityManager != null) {
          qualityManager.setSelectedTrack(QualityManager.CAPTIONS_TRACK, captionTrack);
        }
        // Kept even when no QualityManager exists yet, so onPlayerCreated can apply it to the next
        // one.
        selectedCaptionTrack = captionTrack;
      }
    });
  }

  public void restoreTrackSelection() {
    if (qualityManager == null) {
      return;
    }
    // When muted, the current audio track is saved (only if this URL owns the saved choice and a
    // track is selected) and audio is then deselected with -1.
    if (muted) {
      if (lastMediaUrl != null && lastMediaUrl.equals(getMediaUrl())) {
        int currentlySelected = qualityManager.selectedTracks[QualityManager.AUDIO_TRACK];
        if (currentlySelected != -1) {
          selectedAudioTrack = currentlySelected;
        }
      }
      qualityManager.setSelectedTrack(QualityManager.AUDIO_TRACK, -1);
    } else {
      // When unmuted, the saved track is reselected for the same URL and track 0 for a different
      // one, in each case only if it differs from the current selection.
      if (lastMediaUrl != null && lastMediaUrl.equals(getMediaUrl())) {
        if (qualityManager.selectedTracks[QualityManager.AUDIO_TRACK] != selectedAudioTrack) {
          qualityManager.setSelectedTrack(QualityManager.AUDIO_TRACK, selectedAudioTrack);
        }
      } else {
        // E.g. after a new URL is loaded while selectedAudioTrack is 2, lastMediaUrl no longer
        // matches, so audio goes back to track 0.
        if (qualityManager.selectedTracks[QualityManager.AUDIO_TRACK] != 0) {
          qualityManager.setSelectedTrack(QualityManager.AUDIO_TRACK, 0);
        }
      }
    }
  }

  public void loadMedia(boolean autoStart) {
    // Registers this item with the loader before opening the current URL with the content type,
    // params and expected duration set by load.
    mediaLoader.listener = this;
    mediaLoader.open(getMediaUrl(), autoStart, contentType, getParams(), durationMs, true);
  }

  @Override
  public void onPlayerCreated(ExoPlayerWrapper player) {
    // Setting the player here lets a waiting seekToMs thread proceed.
    this.player = player;
    this.playerControl = player.control;
    final String mediaId = getMediaId();
    player.addPlaybackListener(this);
    player.addCueListener(this);
    // One ExoEventListener serves both as a registered listener and as the wrapper's
    // eventListener.
    ExoEventListener listener = new ExoEventListener(eventDispatcher, playerEvents, mediaId);
    player.addListener(listener);
    player.addStateListener(this);
    player.eventListener = listener;
    // Each player gets its own QualityManager; the saved caption choice and the mute/audio state
    // are replayed onto it.
    qualityManager = new QualityManager(player, eventDispatcher, mediaId);
    if (selectedCaptionTrack != -1) {
      qualityManager.setSelectedTrack(QualityManager.CAPTIONS_TRACK, selectedCaptionTrack);
    }
    restoreTrackSelection();
    // The caption style is applied in a later handler turn rather than inside this callback.
    handler.post(new Runnable() {
      @Override
      public void run() {
        mediaLoader.applyCaptionStyle(config);
      }
    });
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    this.playbackState = playbackState;
    // READY handles three cases in order: a finished seek sends 'seeked', the first READY of an
    // item sends 'itemLoaded', and READY with playWhenReady sends PLAYING and starts progress
    // ticks.
    if (playbackState == ExoPlayer.STATE_READY) {
      updateLiveState();
      if (seekInProgress) {
        seekInProgress = false;
        createProgressTracker();
        progressTracker.update();
        eventDispatcher.send("triggerEvent('seeked', " + JSONObject.quote(getMediaId()) + ");");
      }
      if (!itemLoaded) {
        // Sends the expected duration in seconds (0 when unknown) and the player's duration in
        // seconds, e.g. durationMs 12500 gives 12.5.
        eventDispatcher.send("triggerEvent('itemLoaded', " + JSONObject.quote(getMediaId()) + ", " +
            (durationMs > 0 ? (float) durationMs / 1000F : 0) + ", " + (float) player.getDuration() / 1000F + ");");
        itemLoaded = true;
      }
      if (playWhenReady) {
        eventDispatcher.send("triggerEvent('stateChange', " + JSONObject.quote(getMediaId()) + ", 'states.PLAYING');");
        createProgressTracker();
        progressTracker.start();
        notifyPlaying();
      }
    } else if (playbackState == ExoPlayer.STATE_BUFFERING && !buffering && !bufferingAfterSeek) {
      stopProgressTracker();
      createBufferTracker();
      bufferTracker.start();
      eventDispatcher.send("triggerEvent('stateChange', " + JSONObject.quote(getMediaId()) + ", 'states.BUFFERING');");
    } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
      stopProgressTracker();
      createBufferTracker();
      bufferTracker.start();
      buffering = false;
      bufferingAfterSeek = false;
    } else if (playbackState == ExoPlayer.STATE_ENDED) {
      stopProgressTracker();
      stopBufferTracker();
      if (adHandler == null) {
        onCompleted();
      } else {
        adHandler.handler.post(new AdHandler$1(adHandler));
        adHandler.schedule.onContentComplete();
        if (!adHandler.schedule.hasPostroll()) {
          adHandler.completionListener.onComplete();
        }
      }
    }
  }

  public void notifyPlaying() {
    for (Listener listener : listeners) {
      listener.onPlaying();
    }
  }

  @Override
  public void onCompleted() {
    eventDispatcher.send("triggerEvent('stateChange', " + JSONObject.quote(getMediaId()) + ", 'states.COMPLETE');");
  }

  @Override
  public void onError(final Exception exception) {
    EventSender eventSender = eventDispatcher;
    // A localized message for a known cause is preferred; a null or empty one falls back to the
    // exception's own message.
    String description = getJWErrorMessage(exception, errorMessages);
    if (description == null || description.isEmpty()) {
      description = exception.getMessage();
    }
    eventSender.sendError(getMediaId(), description, exception);
    for (Listener listener : listeners) {
      // Null entries in the set are skipped.
      if (listener != null) {
        listener.onError(exception);
      }
    }
    Objects.toString(exception);
  }

  private static String getJWErrorMessage(Exception exception, ErrorMessages errorMessages) {
    // Unwrap ExoPlaybackException to reach the underlying cause.
    Throwable cause = exception;
    // Unwraps only while the current throwable is an ExoPlaybackException, so e.g. one wrapping an
    // IOException maps to the IO message.
    while (cause.getCause() != null && cause instanceof ExoPlaybackException) {
      cause = cause.getCause();
    }
    String localizedMessage = null;
    // Checks go from specific HTTP failures to the general IOException, so the first matching type
    // decides the message; unmatched causes return null.
    if (cause instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
      localizedMessage = errorMessages.getString(R.string.jw_error_unrecognized_input_format_exception);
    } else if (cause instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
      // A decoder failure gets a message only when no decoder name is set; otherwise null is
      // returned and onError uses the exception message.
      if (((MediaCodecTrackRenderer.DecoderInitializationException) cause).decoderName == null) {
        localizedMessage = errorMessages.getString(R.string.jw_error_decoder_initialization_exception);
      }
    } else if (cause instanceof IllegalArgumentException) {
      localizedMessage = errorMessages.getString(R.string.jw_error_illegal_argument_exception);
    } else if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
      localizedMessage = errorMessages.getString(R.string.jw_error_invalid_response_code_exception);
    } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
      localizedMessage = errorMessages.getString(R.string.jw_error_http_data_source_exception);
    } else if (cause instanceof IOException) {
      localizedMessage = errorMessages.getString(R.string.jw_error_io_exception);
    }

    return localizedMessage;
  }

  @Override
  public void onBufferUpdate(int percentFull) {
  }

  @Override
  public void onDecoderInitialized(String decoderName) {
  }

  @Override
  public void onTracksReady(int state) {
    QualityManager manager = qualityManager;
    manager.player = player;
    // Track lists are built once per QualityManager, guarded by tracksLoaded, and only when video
    // or audio formats exist.
    if (!manager.tracksLoaded) {
      MediaFormat[] videoFormats = QualityManager.getVideoFormats(player);
      MediaFormat[] audioFormats = QualityManager.getAudioFormats(player);
      MediaFormat[] captionFormats = QualityManager.getCaptionFormats(player);
      if (videoFormats.length > 0 || audioFormats.length > 0) {
        manager.selectedTracks[QualityManager.VIDEO_TRACK] = manager.player.getSelectedTrack(QualityManager.VIDEO_TRACK);
        boolean hasAutoLevel = false;
        for (int i = 0; i < videoFormats.length; i++) {
          MediaFormat format = videoFormats[i];
          // An adaptive format becomes the auto level with track index 0.
          if (format.adaptive) {
            QualityLevel level = QualityLevelFactory.constructAutoQualityLevel();
            level.setTrackIndex(0);
            manager.qualityLevels.add(level);
            hasAutoLevel = true;
          } else {
            QualityLevel level;
            try {
              int trackId = Integer.parseInt(format.trackId);
              // Without an auto level a numeric id gets a label when it differs from position i;
              // with one, only when it exceeds the format count, e.g. no auto level, i 2: id '2'
              // is unlabelled, id '7' labelled.
              if ((hasAutoLevel || trackId != i) && (!hasAutoLevel || trackId > videoFormats.length)) {
                level = QualityLevelFactory.constructSimpleQualityLevelLabel(format.width, format.height,
                    format.bitrate, format.trackId);
              } else {
                level = QualityLevelFactory.constructSimpleQualityLevel(format.width, format.height, format.bitrate);
              }
            } catch (NumberFormatException e) {
              // Non-numeric ids starting with 'video/' give unlabelled levels; any other id
              // becomes the label.
              if (format.trackId.startsWith("video/")) {
                level = QualityLevelFactory.constructSimpleQualityLevel(format.width, format.height, format.bitrate);
              } else {
                level = QualityLevelFactory.constructSimpleQualityLevelLabel(format.width, format.height,
                    format.bitrate, format.trackId);
              }
            }
            level.setTrackIndex(i);
            manager.qualityLevels.add(level);
          }
        }
        // Sorting and then reversing gives descending natural order; the event index is the
        // selected video track's position in that list, and no event is sent if no level matches.
        Collections.sort(manager.qualityLevels);
        Collections.reverse(manager.qualityLevels);
        for (int i = 0; i < manager.qualityLevels.size(); i++) {
          if (manager.qualityLevels.get(i).getTrackIndex() == manager.selectedTracks[QualityManager.VIDEO_TRACK]) {
            manager.eventSender.send("triggerEvent('qualityLevels', " + JSONObject.quote(manager.mediaId) + ", "
                + QualityManager.toJson(manager.qualityLevels) + ", " + i + ");");
            break;
          }
        }
        manager.selectedTracks[QualityManager.AUDIO_TRACK] = manager.player.getSelectedTrack(1);
        for (int i = 0; i < audioFormats.length; i++) {
          MediaFormat format = audioFormats[i];
          AudioTrack track = new AudioTrack();
          // The player's current audio selection becomes the default track, and the group id is
          // the MIME subtype, e.g. 'audio/mp4a-latm' gives 'mp4a-latm'.
          track.setDefaultTrack(i == manager.selectedTracks[QualityManager.AUDIO_TRACK]);
          track.setLanguage(format.language);
          track.setGroupId(format.mimeType.replace("audio/", ""));
          track.setName(format.trackId);
          track.setAutoSelect(true);
          manager.audioTracks.add(track);
        }
        // Sent even when the list is empty, as for a stream with video formats only.
        manager.eventSender.send("triggerEvent('audioTracks', " + JSONObject.quote(manager.mediaId) + ", "
            + QualityManager.toJson(manager.audioTracks) + ", "
            + manager.selectedTracks[QualityManager.AUDIO_TRACK] + ");");
        manager.setCaptionFormats(captionFormats);
        manager.tracksLoaded = true;
      }
    }
  }

  @Override
  public void onQualityChanged(Format newFormat, int trigger) {
    // visualQuality is sent only when more than one video format exists and a known level matches
    // the new width, height and bitrate.
    int qualityLevels = QualityManager.getVideoFormats(qualityManager.player).length;
    if (qualityLevels > 1) {
      String explanation;
      // Format selection triggers: 1 initial, 2 manual, 3 adaptive.
      switch (trigger) {
        case 1:
          explanation = "initial choice";
          break;
        case 2:
          explanation = "api";
          break;
        case 3:
          explanation = "auto";
          break;
        default:
          explanation = "";
      }
      // A selection of 0 in slot 0 is reported as 'auto', any other value as 'manual'.
      boolean auto = qualityManager.selectedTracks[0] == 0;
      QualityLevel current = null;
      for (QualityLevel l : qualityManager.qualityLevels) {
        if (l.getWidth() == newFormat.width &&
                l.getHeight() == newFormat.height &&
                l.getBitrate() == newFormat.bitrate) {
          current = l;
          break;
        }
      }
      if (current != null) {
        eventDispatcher.send("triggerEvent('visualQuality', " + JSONObject.quote(getMediaId()) + ", " +
                (auto ? "'auto'" : "'manual'") + ", " + current.toJson() + ", " +
                "'" + explanation + "');");
      }
    }
  }

  @Override
  public void onTimeRangeChanged(TimeRange timeRange) {
    long[] timeRangeBounds = new long[2];
    // Fills the array with the window's start and end in ms, e.g. 1000 and 181000 give a 180000 ms
    // window, which makes a live stream DVR.
    timeRange.getCurrentBoundsMs(timeRangeBounds);
    rangeStart = timeRangeBounds[0];
    rangeEnd = timeRangeBounds[1];
    rangeDuration = rangeEnd - rangeStart;
    updateLiveState();
  }

  @Override
  public void onBufferedPosition(int rendererIndex, long newBufferedPositionUs, long downstreamFormatSwitchCount) {
  }

  @Override
  public void onLoadCompleted(int sourceId, int trackType, long bytesLoaded, long loadDurationMs) {
  }

  @Override
  public void onDownstreamFormatChanged(Format format, int trackType) {
  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
  }

  @Override
  public void onCues(List<Cue> cues, boolean containsFirstCuesUs) {
    // Captions are selected again on any non-empty cue batch that is not flagged
    // containsFirstCuesUs while the manager reports captions as not loaded.
    if (!containsFirstCuesUs && !qualityManager.captionsLoaded && cues.size() > 0) {
      qualityManager.setSelectedTrack(qualityManager.captionsType, qualityManager.selectedTracks[QualityManager.CAPTIONS_TRACK]);
    }
  }

  @Override
  public boolean setFullscreen(final boolean mode) {
    super.setFullscreen(mode);
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Requests are dropped when no fullscreen handler is set; the method returns true before
        // the posted request runs.
        if (fullscreenManager.handler != null) {
          if (mode) {
            fullscreenManager.handler.onFullscreenRequested();
          } else {
            fullscreenManager.handler.onFullscreenExitRequested();
          }
        }
      }
    });
    return true;
  }

  @Override
  public boolean isSupported(MediaSource mediaSource) {
    // Any source whose type is set counts as supported.
    return (mediaSource.getType() != null);
  }

  @Override
  public synchronized long getDuration() {
    long duration = 0;
    // 0 while no player exists; in DVR mode the value comes from the window bounds instead of the
    // player.
    if (player != null) {
      if (isDvr) {
        duration = rangeStart - rangeEnd;
      } else {
        duration = player.getDuration();
      }
    }
    return duration;
  }

  @Override
  public synchronized long getPosition() {
    long position = 0;
    if (player != null) {
      if (isDvr) {
        // DVR positions are measured against the window end and the accumulated offset, e.g.
        // current 170000, rangeEnd 181000, timeOffset 0 gives -11000.
        position = player.getCurrentPosition() - rangeEnd - timeOffset;
      } else {
        position = player.getCurrentPosition();
      }
    }
    return position;
  }


  @Override
  public void addOffset(long offsetMs) {
    // Offsets accumulate until seek or resetState sets them back to zero.
    this.timeOffset += offsetMs;
  }


  @Override
  public void releaseTrackers() {
    // Both trackers stop; only the buffer tracker is dropped, so createBufferTracker makes a new
    // one while the existing progress tracker is reused.
    if (progressTracker != null) {
      progressTracker.stop();
    }
    if (bufferTracker != null) {
      bufferTracker.stop();
      bufferTracker = null;
    }

  }

  /**
   * Callbacks from this item: onLoadStart in each load's posted step, onPlaying on READY with
   * playWhenReady, and onError after the error event has been sent.
   */
  public interface Listener {
    public void onError(Exception e);

    public void onPlaying();
    public void onLoadStart();
  }
}
