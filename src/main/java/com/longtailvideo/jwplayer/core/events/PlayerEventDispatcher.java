/*
 * Turns JSON strings sent from a WebView's JavaScript into typed values and hands them to listener
 * sets, one set per event kind. Each @JavascriptInterface method parses its string on the calling
 * thread, then posts a Runnable to the shared handler; that Runnable walks the matching
 * CopyOnWriteArraySet and calls each non-null listener, so delivery happens on the handler's
 * looper thread in the order the posts were queued. Several events feed two sets: a deprecated and
 * a current listener type, or a string-tag ad listener and a V2 listener fed by an EventParser
 * object. The sets are filled through the add/remove pairs declared by PlayerEventRegistry, and
 * they can change while a dispatch runs because each loop walks a snapshot. A parse failure is
 * printed and skips only the listeners that depend on that parse.
 */
package com.longtailvideo.jwplayer.core.events;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.util.MediaUtil;
import com.longtailvideo.jwplayer.util.TimeUtil;
import com.longtailvideo.jwplayer.events.AdClickEvent;
import com.longtailvideo.jwplayer.events.AdCompanionEvent;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdImpressionEvent;
import com.longtailvideo.jwplayer.events.AdPauseEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.AdRequestEvent;
import com.longtailvideo.jwplayer.events.AdSkippedEvent;
import com.longtailvideo.jwplayer.events.AdTimeEvent;
import com.longtailvideo.jwplayer.events.BufferChangeEvent;
import com.longtailvideo.jwplayer.events.ControlsEvent;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.RelatedCloseEvent;
import com.longtailvideo.jwplayer.events.RelatedOpenEvent;
import com.longtailvideo.jwplayer.events.RelatedPlayEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents.*;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents.*;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.VisualQuality;
import com.longtailvideo.jwplayer.media.audio.AudioTrack;
import com.longtailvideo.jwplayer.media.captions.Caption;
import com.longtailvideo.jwplayer.media.meta.Metadata;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives player events from the JavaScript bridge and dispatches them to the registered listeners
 * through the handler.
 */
public final class PlayerEventDispatcher implements PlayerEventRegistry {

    // Used to post listener callbacks
    public Handler handler;

    // Listener Collections
    public CopyOnWriteArraySet<OnSetupErrorListener> setupErrorListeners;
    /**
     * Each set holds the listeners for one event kind. CopyOnWriteArraySet ignores an add of an
     * element already present by equals, accepts a null element, and gives each dispatch loop a
     * snapshot iterator, so an add or remove made on another thread during delivery neither throws
     * nor changes the loop in progress.
     */
    public CopyOnWriteArraySet<OnPlaylistListener> playlistListeners;
    public CopyOnWriteArraySet<OnPlaylistItemListener> playlistItemListeners;
    public CopyOnWriteArraySet<OnPlayListener> playListeners;
    public CopyOnWriteArraySet<OnPauseListener> pauseListeners;
    public CopyOnWriteArraySet<OnBufferListener> bufferListeners;
    public CopyOnWriteArraySet<OnIdleListener> idleListeners;
    /**
     * Deprecated error listeners receive only the message string, while errorListenersV2 receive
     * an ErrorEvent that also carries the Exception found in exceptions. notifyError fills both
     * sets from one call, the deprecated set first.
     */
    public CopyOnWriteArraySet<OnErrorListener> errorListeners;
    public CopyOnWriteArraySet<OnErrorListenerV2> errorListenersV2;
    public CopyOnWriteArraySet<OnSeekListener> seekListeners;
    public CopyOnWriteArraySet<OnTimeListener> timeListeners;
    public CopyOnWriteArraySet<OnFullscreenListener> fullscreenListeners;
    /**
     * The deprecated quality-levels and quality-change sets are fed by the same onLevels and
     * onLevelsChanged calls as levelsListeners and levelsChangedListeners, with the same values,
     * and they run after those newer sets inside one Runnable.
     */
    public CopyOnWriteArraySet<OnQualityLevelsListener> qualityLevelsListeners;
    public CopyOnWriteArraySet<OnQualityChangeListener> qualityChangeListeners;
    public CopyOnWriteArraySet<OnLevelsListener> levelsListeners;
    public CopyOnWriteArraySet<OnLevelsChangedListener> levelsChangedListeners;
    public CopyOnWriteArraySet<OnVisualQualityListener> visualQualityListeners;
    public CopyOnWriteArraySet<OnAudioTracksListener> audioTracksListeners;
    /**
     * The deprecated audio-track-change set is notified after audioTrackChangedListeners, in the
     * same Runnable and with the same track index.
     */
    public CopyOnWriteArraySet<OnAudioTrackChangeListener> audioTrackChangeListeners;
    public CopyOnWriteArraySet<OnAudioTrackChangedListener> audioTrackChangedListeners;
    public CopyOnWriteArraySet<OnMuteListener> muteListeners;
    public CopyOnWriteArraySet<OnCaptionsListListener> captionsListListeners;
    /**
     * The deprecated captions-change set mirrors captionsChangedListeners: same track index, same
     * caption list, called right after it in the same Runnable.
     */
    public CopyOnWriteArraySet<OnCaptionsChangeListener> captionsChangeListeners;
    public CopyOnWriteArraySet<OnCaptionsChangedListener> captionsChangedListeners;
    /**
     * These ad sets take string-tag callbacks parsed directly from the payload's JSONObject. Most
     * have a V2 counterpart below that receives an event object instead. Ad error and ad started
     * have no V2 set.
     */
    public CopyOnWriteArraySet<OnAdClickListener> adClickListeners;
    public CopyOnWriteArraySet<OnAdCompleteListener> adCompleteListeners;
    public CopyOnWriteArraySet<OnAdSkippedListener> adSkippedListeners;
    public CopyOnWriteArraySet<OnAdErrorListener> adErrorListeners;
    public CopyOnWriteArraySet<OnAdImpressionListener> adImpressionListeners;
    public CopyOnWriteArraySet<OnAdTimeListener> adTimeListeners;
    public CopyOnWriteArraySet<OnAdPauseListener> adPauseListeners;
    public CopyOnWriteArraySet<OnAdPlayListener> adPlayListeners;
    public CopyOnWriteArraySet<OnMetaListener> metaListeners;
    public CopyOnWriteArraySet<OnPlaylistCompleteListener> playlistCompleteListeners;
    public CopyOnWriteArraySet<OnCompleteListener> completeListeners;
    public CopyOnWriteArraySet<OnBeforePlayListener> beforePlayListeners;
    public CopyOnWriteArraySet<OnBeforeCompleteListener> beforeCompleteListeners;
    public CopyOnWriteArraySet<OnFirstFrameListener> firstFrameListeners;
    public CopyOnWriteArraySet<OnSeekedListener> seekedListeners;
    public CopyOnWriteArraySet<OnDisplayClickListener> displayClickListeners;
    public CopyOnWriteArraySet<OnAdRequestListener> adRequestListeners;
    public CopyOnWriteArraySet<OnAdStartedListener> adStartedListeners;
    public CopyOnWriteArraySet<OnRelatedOpenListener> relatedOpenListeners;
    public CopyOnWriteArraySet<OnRelatedCloseListener> relatedCloseListeners;
    public CopyOnWriteArraySet<OnRelatedPlayListener> relatedPlayListeners;

    // Ad Listener Collections (v2)
    public CopyOnWriteArraySet<OnAdClickListenerV2> adClickListenersV2;
    /**
     * Each V2 set receives an object built by EventParser from the raw parameters string. That
     * object is posted in a second Runnable, queued after the tag-based set's Runnable for the
     * same event.
     */
    public CopyOnWriteArraySet<OnAdImpressionListenerV2> adImpressionListenersV2;
    public CopyOnWriteArraySet<OnAdCompleteListenerV2> adCompleteListenersV2;
    public CopyOnWriteArraySet<OnAdSkippedListenerV2> adSkippedListenersV2;
    public CopyOnWriteArraySet<OnAdRequestListenerV2> adRequestListenersV2;
    public CopyOnWriteArraySet<OnAdTimeListenerV2> adTimeListenersV2;
    public CopyOnWriteArraySet<OnAdPauseListenerV2> adPauseListenersV2;
    public CopyOnWriteArraySet<OnAdPlayListenerV2> adPlayListenersV2;

    public CopyOnWriteArraySet<OnControlsListener> controlsListeners;
    public CopyOnWriteArraySet<OnBufferChangeListener> bufferChangeListeners;

    // Companion Ad event listeners
    public CopyOnWriteArraySet<OnAdCompanionsListener> adCompanionsListeners;


    public int counter;
    // Exceptions looked up by the "exceptionIdentifier" of an error event
    public Map<Integer, Exception> exceptions;


    /**
     * Creates a new PlayerEventDispatcher that posts listener callbacks to the given handler
     */
    public PlayerEventDispatcher(Handler uiHandler) {
        // Every notification goes through this handler, so the handler's looper decides which
        // thread runs listener code. The handler must be non-null before any event arrives,
        // because each notification method posts to it without a check.
        handler = uiHandler;

        // All sets start empty. Each Runnable reads its set when it runs, not when it is posted,
        // so a listener added after an event is posted but before the handler runs it still
        // receives that event. Nothing is stored for listeners added later.
        setupErrorListeners = new CopyOnWriteArraySet<>();
        playlistListeners = new CopyOnWriteArraySet<>();
        playlistItemListeners = new CopyOnWriteArraySet<>();
        playListeners = new CopyOnWriteArraySet<>();
        pauseListeners = new CopyOnWriteArraySet<>();
        bufferListeners = new CopyOnWriteArraySet<>();
        idleListeners = new CopyOnWriteArraySet<>();
        //noinspection deprecation
        errorListeners = new CopyOnWriteArraySet<>();
        errorListenersV2 = new CopyOnWriteArraySet<>();
        seekListeners = new CopyOnWriteArraySet<>();
        timeListeners = new CopyOnWriteArraySet<>();
        fullscreenListeners = new CopyOnWriteArraySet<>();
        qualityLevelsListeners = new CopyOnWriteArraySet<>();
        qualityChangeListeners = new CopyOnWriteArraySet<>();
        levelsListeners = new CopyOnWriteArraySet<>();
        levelsChangedListeners = new CopyOnWriteArraySet<>();
        visualQualityListeners = new CopyOnWriteArraySet<>();
        audioTracksListeners = new CopyOnWriteArraySet<>();
        audioTrackChangeListeners = new CopyOnWriteArraySet<>();
        audioTrackChangedListeners = new CopyOnWriteArraySet<>();
        muteListeners = new CopyOnWriteArraySet<>();
        captionsListListeners = new CopyOnWriteArraySet<>();
        captionsChangeListeners = new CopyOnWriteArraySet<>();
        captionsChangedListeners = new CopyOnWriteArraySet<>();
        adClickListeners = new CopyOnWriteArraySet<>();
        adCompleteListeners = new CopyOnWriteArraySet<>();
        adSkippedListeners = new CopyOnWriteArraySet<>();
        adErrorListeners = new CopyOnWriteArraySet<>();
        adImpressionListeners = new CopyOnWriteArraySet<>();
        adTimeListeners = new CopyOnWriteArraySet<>();
        adPauseListeners = new CopyOnWriteArraySet<>();
        adPlayListeners = new CopyOnWriteArraySet<>();
        metaListeners = new CopyOnWriteArraySet<>();
        playlistCompleteListeners = new CopyOnWriteArraySet<>();
        completeListeners = new CopyOnWriteArraySet<>();
        beforePlayListeners = new CopyOnWriteArraySet<>();
        beforeCompleteListeners = new CopyOnWriteArraySet<>();
        firstFrameListeners = new CopyOnWriteArraySet<>();
        seekedListeners = new CopyOnWriteArraySet<>();
        displayClickListeners = new CopyOnWriteArraySet<>();
        adRequestListeners = new CopyOnWriteArraySet<>();
        adStartedListeners = new CopyOnWriteArraySet<>();
        relatedOpenListeners = new CopyOnWriteArraySet<>();
        relatedCloseListeners = new CopyOnWriteArraySet<>();
        relatedPlayListeners = new CopyOnWriteArraySet<>();

        adClickListenersV2 = new CopyOnWriteArraySet<>();
        adImpressionListenersV2 = new CopyOnWriteArraySet<>();
        adCompleteListenersV2 = new CopyOnWriteArraySet<>();
        adSkippedListenersV2 = new CopyOnWriteArraySet<>();
        adRequestListenersV2 = new CopyOnWriteArraySet<>();
        adTimeListenersV2 = new CopyOnWriteArraySet<>();
        adPauseListenersV2 = new CopyOnWriteArraySet<>();
        adPlayListenersV2 = new CopyOnWriteArraySet<>();

        controlsListeners = new CopyOnWriteArraySet<>();
        bufferChangeListeners = new CopyOnWriteArraySet<>();

        adCompanionsListeners = new CopyOnWriteArraySet<>();

        counter = 0;
        // Starts empty. onError looks up an error's identifier here with remove, and treats a
        // missing entry the same as no identifier at all by passing a null Exception on to
        // notifyError.
        exceptions = new HashMap<>();
    }


    @Override
    public final void addSetupErrorListener(final OnSetupErrorListener listener) {
        // Adding the same listener twice keeps one entry, so that listener is called once per
        // event. A null listener is stored but skipped by every dispatch loop.
        setupErrorListeners.add(listener);
    }

    @Override
    public final boolean removeSetupErrorListener(OnSetupErrorListener listener) {
        // Returns true only when the listener was present. Dispatch loops that start after the
        // removal no longer call it, but a loop already iterating its snapshot still reaches it
        // once.
        return setupErrorListeners.remove(listener);
    }

    @Override
    public final void addPlaylistListener(final OnPlaylistListener listener) {
        // The same listener instance may sit in several sets at once, one per event kind. It is
        // then called once for each kind it is registered for.
        playlistListeners.add(listener);
    }

    @Override
    public final boolean removePlaylistListener(OnPlaylistListener listener) {
        return playlistListeners.remove(listener);
    }

    @Override
    public final void addPlaylistItemListener(final OnPlaylistItemListener listener) {
        playlistItemListeners.add(listener);
    }

    @Override
    public final boolean removePlaylistItemListener(OnPlaylistItemListener listener) {
        return playlistItemListeners.remove(listener);
    }

    @Override
    public final void addPlayListener(final OnPlayListener listener) {
        playListeners.add(listener);
    }

    @Override
    public final boolean removePlayListener(OnPlayListener listener) {
        return playListeners.remove(listener);
    }

    @Override
    public final void addPauseListener(final OnPauseListener listener) {
        pauseListeners.add(listener);
    }

    @Override
    public final boolean removePauseListener(OnPauseListener listener) {
        return pauseListeners.remove(listener);
    }

    @Override
    public final void addBufferListener(final OnBufferListener listener) {
        bufferListeners.add(listener);
    }

    @Override
    public final boolean removeBufferListener(OnBufferListener listener) {
        return bufferListeners.remove(listener);
    }

    @Override
    public final void addIdleListener(final OnIdleListener listener) {
        idleListeners.add(listener);
    }

    @Override
    public final boolean removeIdleListener(OnIdleListener listener) {
        return idleListeners.remove(listener);
    }

    @Override
    @Deprecated
    public final void addErrorListener(final OnErrorListener listener) {
        // Listeners added here are still notified for each error that reaches notifyError. They
        // get only the message, queued before the V2 ErrorEvent for the same error.
        errorListeners.add(listener);
    }

    @Override
    @Deprecated
    public final boolean removeErrorListener(OnErrorListener listener) {
        return errorListeners.remove(listener);
    }

    @Override
    public final void addErrorListenerV2(final OnErrorListenerV2 listener) {
        // V2 error listeners get the ErrorEvent built in notifyError. Its exception part is null
        // unless onError found a stored Exception, or a direct caller of notifyError passed one.
        errorListenersV2.add(listener);
    }

    @Override
    public final boolean removeErrorListenerV2(OnErrorListenerV2 listener) {
        return errorListenersV2.remove(listener);
    }

    @Override
    public final void addSeekListener(final OnSeekListener listener) {
        seekListeners.add(listener);
    }

    @Override
    public final boolean removeSeekListener(OnSeekListener listener) {
        return seekListeners.remove(listener);
    }

    @Override
    public final void addTimeListener(final OnTimeListener listener) {
        timeListeners.add(listener);
    }

    @Override
    public final boolean removeTimeListener(OnTimeListener listener) {
        return timeListeners.remove(listener);
    }

    @Override
    public final void addFullscreenListener(final OnFullscreenListener listener) {
        fullscreenListeners.add(listener);
    }

    @Override
    public final boolean removeFullscreenListener(OnFullscreenListener listener) {
        return fullscreenListeners.remove(listener);
    }

    @Override
    @Deprecated
    public final void addQualityLevelsListener(final OnQualityLevelsListener listener) {
        // Quality-levels listeners are called from onLevels after every OnLevelsListener in the
        // same Runnable, and receive the same list object.
        qualityLevelsListeners.add(listener);
    }

    @Override
    @Deprecated
    public final boolean removeQualityLevelsListener(OnQualityLevelsListener listener) {
        return qualityLevelsListeners.remove(listener);
    }

    @Override
    @Deprecated
    public final void addQualityChangeListener(final OnQualityChangeListener listener) {
        // Quality-change listeners are called from onLevelsChanged after the levels-changed
        // listeners, and receive the same currentQuality index.
        qualityChangeListeners.add(listener);
    }

    @Override
    @Deprecated
    public final boolean removeQualityChangeListener(OnQualityChangeListener listener) {
        return qualityChangeListeners.remove(listener);
    }

    @Override
    public final void addLevelsListener(final OnLevelsListener listener) {
        // Levels listeners receive the list from QualityLevel.parseJson and run before the
        // deprecated quality-levels set for the same event.
        levelsListeners.add(listener);
    }

    @Override
    public final boolean removeLevelsListener(OnLevelsListener listener) {
        return levelsListeners.remove(listener);
    }

    @Override
    public final void addLevelsChangedListener(final OnLevelsChangedListener listener) {
        levelsChangedListeners.add(listener);
    }

    @Override
    public final boolean removeLevelsChangedListener(OnLevelsChangedListener listener) {
        return levelsChangedListeners.remove(listener);
    }

    @Override
    public final void addVisualQualityListener(final OnVisualQualityListener listener) {
        visualQualityListeners.add(listener);
    }

    @Override
    public final boolean removeVisualQualityListener(OnVisualQualityListener listener) {
        return visualQualityListeners.remove(listener);
    }

    @Override
    public final void addAudioTracksListener(final OnAudioTracksListener listener) {
        audioTracksListeners.add(listener);
    }

    @Override
    public final boolean removeAudioTracksListener(OnAudioTracksListener listener) {
        return audioTracksListeners.remove(listener);
    }

    @Override
    @Deprecated
    public final void addAudioTrackChangeListener(final OnAudioTrackChangeListener listener) {
        // Deprecated audio-track-change listeners still run on each onAudioTrackChanged call,
        // after the current audio-track-changed set.
        audioTrackChangeListeners.add(listener);
    }

    @Override
    @Deprecated
    public final boolean removeAudioTrackChangeListener(OnAudioTrackChangeListener listener) {
        return audioTrackChangeListeners.remove(listener);
    }

    @Override
    public final void addAudioTrackChangedListener(final OnAudioTrackChangedListener listener) {
        audioTrackChangedListeners.add(listener);
    }

    @Override
    public final boolean removeAudioTrackChangedListener(OnAudioTrackChangedListener listener) {
        return audioTrackChangedListeners.remove(listener);
    }

    @Override
    public final void addMuteListener(final OnMuteListener listener) {
        muteListeners.add(listener);
    }

    @Override
    public final boolean removeMuteListener(OnMuteListener listener) {
        return muteListeners.remove(listener);
    }

    @Override
    public final void addCaptionsListListener(final OnCaptionsListListener listener) {
        captionsListListeners.add(listener);
    }

    @Override
    public final boolean removeCaptionsListListener(OnCaptionsListListener listener) {
        return captionsListListeners.remove(listener);
    }

    @Override
    @Deprecated
    public final void addCaptionsChangeListener(final OnCaptionsChangeListener listener) {
        // Deprecated captions-change listeners receive the same track and caption list as
        // captionsChangedListeners, and run after them.
        captionsChangeListeners.add(listener);
    }

    @Override
    @Deprecated
    public final boolean removeCaptionsChangeListener(OnCaptionsChangeListener listener) {
        return captionsChangeListeners.remove(listener);
    }

    @Override
    public final void addCaptionsChangedListener(final OnCaptionsChangedListener listener) {
        captionsChangedListeners.add(listener);
    }

    @Override
    public final boolean removeCaptionsChangedListener(OnCaptionsChangedListener listener) {
        return captionsChangedListeners.remove(listener);
    }

    @Override
    public final void addAdClickListener(final OnAdClickListener listener) {
        // Tag-based ad-click listeners run only when the payload has a "tag" string. The V2
        // ad-click set is fed separately in onAdClick and does not depend on that key being
        // readable here.
        adClickListeners.add(listener);
    }

    @Override
    public final boolean removeAdClickListener(OnAdClickListener listener) {
        return adClickListeners.remove(listener);
    }

    @Override
    public final void addAdCompleteListener(final OnAdCompleteListener listener) {
        adCompleteListeners.add(listener);
    }

    @Override
    public final boolean removeAdCompleteListener(OnAdCompleteListener listener) {
        return adCompleteListeners.remove(listener);
    }

    @Override
    public final void addAdSkippedListener(final OnAdSkippedListener listener) {
        adSkippedListeners.add(listener);
    }

    @Override
    public final boolean removeAdSkippedListener(OnAdSkippedListener listener) {
        return adSkippedListeners.remove(listener);
    }

    @Override
    public final void addAdErrorListener(final OnAdErrorListener listener) {
        // Ad error listeners have no V2 counterpart here. onAdError feeds only this set, so they
        // are the only listeners that see an ad error.
        adErrorListeners.add(listener);
    }

    @Override
    public final boolean removeAdErrorListener(OnAdErrorListener listener) {
        return adErrorListeners.remove(listener);
    }

    @Override
    public final void addAdImpressionListener(final OnAdImpressionListener listener) {
        adImpressionListeners.add(listener);
    }

    @Override
    public final boolean removeAdImpressionListener(OnAdImpressionListener listener) {
        return adImpressionListeners.remove(listener);
    }

    @Override
    public final void addAdTimeListener(final OnAdTimeListener listener) {
        adTimeListeners.add(listener);
    }

    @Override
    public final boolean removeAdTimeListener(OnAdTimeListener listener) {
        return adTimeListeners.remove(listener);
    }

    @Override
    public final void addAdPauseListener(final OnAdPauseListener listener) {
        adPauseListeners.add(listener);
    }

    @Override
    public final boolean removeAdPauseListener(OnAdPauseListener listener) {
        return adPauseListeners.remove(listener);
    }

    @Override
    public final void addAdPlayListener(final OnAdPlayListener listener) {
        adPlayListeners.add(listener);
    }

    @Override
    public final boolean removeAdPlayListener(OnAdPlayListener listener) {
        return adPlayListeners.remove(listener);
    }

    @Override
    public final void addMetaListener(final OnMetaListener listener) {
        metaListeners.add(listener);
    }

    @Override
    public final boolean removeMetaListener(OnMetaListener listener) {
        return metaListeners.remove(listener);
    }

    @Override
    public final void addPlaylistCompleteListener(final OnPlaylistCompleteListener listener) {
        playlistCompleteListeners.add(listener);
    }

    @Override
    public final boolean removePlaylistCompleteListener(OnPlaylistCompleteListener listener) {
        return playlistCompleteListeners.remove(listener);
    }

    @Override
    public final void addCompleteListener(final OnCompleteListener listener) {
        completeListeners.add(listener);
    }

    @Override
    public final boolean removeCompleteListener(OnCompleteListener listener) {
        return completeListeners.remove(listener);
    }

    @Override
    public final void addBeforePlayListener(final OnBeforePlayListener listener) {
        // Before-play listeners take no arguments. onBeforePlay ignores its payload, so each call
        // posts a notification.
        beforePlayListeners.add(listener);
    }

    @Override
    public final boolean removeBeforePlayListener(OnBeforePlayListener listener) {
        return beforePlayListeners.remove(listener);
    }

    @Override
    public final void addBeforeCompleteListener(final OnBeforeCompleteListener listener) {
        beforeCompleteListeners.add(listener);
    }

    @Override
    public final boolean removeBeforeCompleteListener(OnBeforeCompleteListener listener) {
        return beforeCompleteListeners.remove(listener);
    }

    @Override
    public final void addFirstFrameListener(final OnFirstFrameListener listener) {
        firstFrameListeners.add(listener);
    }

    @Override
    public final boolean removeFirstFrameListener(OnFirstFrameListener listener) {
        return firstFrameListeners.remove(listener);
    }

    @Override
    public final void addSeekedListener(final OnSeekedListener listener) {
        seekedListeners.add(listener);
    }

    @Override
    public final boolean removeSeekedListener(OnSeekedListener listener) {
        return seekedListeners.remove(listener);
    }

    @Override
    public final void addDisplayClickListener(final OnDisplayClickListener listener) {
        displayClickListeners.add(listener);
    }

    @Override
    public final boolean removeDisplayClickListener(OnDisplayClickListener listener) {
        return displayClickListeners.remove(listener);
    }

    @Override
    public final void addAdRequestListener(final OnAdRequestListener listener) {
        adRequestListeners.add(listener);
    }

    @Override
    public final boolean removeAdRequestListener(OnAdRequestListener listener) {
        return adRequestListeners.remove(listener);
    }

    @Override
    public final void addAdStartedListener(final OnAdStartedListener listener) {
        // Ad-started listeners are fed only from onAdStarted's "tag" and "creativetype" fields. A
        // payload missing either field produces no notification at all, because this event has no
        // V2 path.
        adStartedListeners.add(listener);
    }

    @Override
    public final boolean removeAdStartedListener(OnAdStartedListener listener) {
        return adStartedListeners.remove(listener);
    }

    @Override
    public final void addRelatedOpenListener(final OnRelatedOpenListener listener) {
        // Related-content listeners receive only EventParser objects. There is no tag-based
        // variant of these three events.
        relatedOpenListeners.add(listener);
    }

    @Override
    public final boolean removeRelatedOpenListener(OnRelatedOpenListener listener) {
        return relatedOpenListeners.remove(listener);
    }

    @Override
    public final void addRelatedCloseListener(final OnRelatedCloseListener listener) {
        relatedCloseListeners.add(listener);
    }

    @Override
    public final boolean removeRelatedCloseListener(OnRelatedCloseListener listener) {
        return relatedCloseListeners.remove(listener);
    }

    @Override
    public final void addRelatedPlayListener(final OnRelatedPlayListener listener) {
        relatedPlayListeners.add(listener);
    }

    @Override
    public final boolean removeRelatedPlayListener(OnRelatedPlayListener listener) {
        return relatedPlayListeners.remove(listener);
    }


    // Ad Event Listener Registry (v2)
    @Override
    public final void addAdClickListenerV2(OnAdClickListenerV2 listener) {
        // V2 listeners get parsed event objects in a separate post after the tag-based set for the
        // same event. A client registered in both forms therefore sees the tag callback first.
        adClickListenersV2.add(listener);
    }

    @Override
    public final boolean removeAdClickListenerV2(OnAdClickListenerV2 listener) {
        return adClickListenersV2.remove(listener);
    }

    @Override
    public final void addAdImpressionListenerV2(OnAdImpressionListenerV2 listener) {
        adImpressionListenersV2.add(listener);
    }

    @Override
    public final boolean removeAdImpressionListenerV2(OnAdImpressionListenerV2 listener) {
        return adImpressionListenersV2.remove(listener);
    }

    @Override
    public final void addAdCompleteListenerV2(OnAdCompleteListenerV2 listener) {
        adCompleteListenersV2.add(listener);
    }

    @Override
    public final boolean removeAdCompleteListenerV2(OnAdCompleteListenerV2 listener) {
        return adCompleteListenersV2.remove(listener);
    }

    @Override
    public final void addAdSkippedListenerV2(OnAdSkippedListenerV2 listener) {
        adSkippedListenersV2.add(listener);
    }

    @Override
    public final boolean removeAdSkippedListenerV2(OnAdSkippedListenerV2 listener) {
        return adSkippedListenersV2.remove(listener);
    }

    @Override
    public final void addAdRequestListenerV2(OnAdRequestListenerV2 listener) {
        adRequestListenersV2.add(listener);
    }

    @Override
    public final boolean removeAdRequestListenerV2(OnAdRequestListenerV2 listener) {
        return adRequestListenersV2.remove(listener);
    }

    @Override
    public final void addAdTimeListenerV2(OnAdTimeListenerV2 listener) {
        adTimeListenersV2.add(listener);
    }

    @Override
    public final boolean removeAdTimeListenerV2(OnAdTimeListenerV2 listener) {
        return adTimeListenersV2.remove(listener);
    }

    @Override
    public final void addAdPauseListenerV2(OnAdPauseListenerV2 listener) {
        adPauseListenersV2.add(listener);
    }

    @Override
    public final boolean removeAdPauseListenerV2(OnAdPauseListenerV2 listener) {
        return adPauseListenersV2.remove(listener);
    }

    @Override
    public final void addAdPlayListenerV2(OnAdPlayListenerV2 listener) {
        adPlayListenersV2.add(listener);
    }

    @Override
    public final boolean removeAdPlayListenerV2(OnAdPlayListenerV2 listener) {
        return adPlayListenersV2.remove(listener);
    }

    @Override
    public final void addControlsListener(OnControlsListener listener) {
        // Controls listeners receive a ControlsEvent parsed by EventParser on the calling thread
        // before the post.
        controlsListeners.add(listener);
    }

    @Override
    public final boolean removeControlsListener(OnControlsListener listener) {
        return controlsListeners.remove(listener);
    }

    @Override
    public final void addBufferChangeListener(OnBufferChangeListener listener) {
        // Buffer-change listeners are separate from bufferListeners: onBuffer reports a previous
        // player state, while onBufferChange delivers a BufferChangeEvent from EventParser.
        bufferChangeListeners.add(listener);
    }

    @Override
    public final boolean removeBufferChangeListener(OnBufferChangeListener listener) {
        return bufferChangeListeners.remove(listener);
    }

    @Override
    public final void addAdCompanionsListener(OnAdCompanionsListener listener) {
        // Companion-ad listeners receive an AdCompanionEvent from EventParser. There is no
        // tag-based form of this event.
        adCompanionsListeners.add(listener);
    }

    @Override
    public final boolean removeAdCompanionsListener(OnAdCompanionsListener listener) {
        return adCompanionsListeners.remove(listener);
    }



    /******************** Event notification methods ********************/


    @JavascriptInterface
    public final void onSetupError(final String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // getString throws JSONException when "message" is missing or null, so such a payload
            // is printed and no setup-error listener runs.
            final String message = obj.getString("message");

            // Only the final message string is captured by the Runnable. The JSONObject stays
            // local to this call, and captured locals must be final for the anonymous class to use
            // them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnSetupErrorListener listener : setupErrorListeners) {
                        if (listener != null) {
                            listener.onSetupError(message);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onPlaylist(final String parameters) {
        // Parsing and per-item processing run on the calling thread before anything is posted.
        // Listeners therefore see items after MediaUtil has handled them.
        final List<PlaylistItem> playlist = PlaylistItem.listFromJson(parameters);

        for (final PlaylistItem item : playlist) {
            MediaUtil.processPlaylistItem(item);
        }

        // One list instance goes to every playlist listener in turn. A change one listener makes
        // to that list is visible to the listeners called after it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPlaylistListener listener : playlistListeners) {
                    if (listener != null) {
                        listener.onPlaylist(playlist);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onPlaylistItem(final String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);

            // getInt needs "index" and getJSONObject needs "item" to be a JSON object. Either one
            // failing jumps to the catch, and no playlist-item listener runs.
            final int index = obj.getInt("index");
            final PlaylistItem item = PlaylistItem.parseJson(obj.getJSONObject("item"));

            // The return value is not used, so anything listeners see from this step comes from
            // changes it makes to the item object itself.
            MediaUtil.processPlaylistItem(item);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnPlaylistItemListener listener : playlistItemListeners) {
                        if (listener != null) {
                            listener.onPlaylistItem(index, item);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onPlay(final String parameters) {
        try {
            // parseState reads the "oldstate" field. For example, {"oldstate":"paused"} becomes
            // PlayerState.PAUSED. A name with no matching constant makes valueOf throw
            // IllegalArgumentException, which is caught below, so no play listener runs.
            final PlayerState oldState = parseState(parameters);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnPlayListener listener : playListeners) {
                        if (listener != null) {
                            listener.onPlay(oldState);
                        }
                    }
                }
            });
        } catch (JSONException|IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onPause(final String parameters) {
        try {
            // Uses the same parseState as onPlay, onBuffer and onIdle, so all four accept and
            // reject exactly the same payloads. Only the listener set differs.
            final PlayerState oldState = parseState(parameters);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnPauseListener listener : pauseListeners) {
                        if (listener != null) {
                            listener.onPause(oldState);
                        }
                    }
                }
            });
        } catch (JSONException|IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onBuffer(final String parameters) {
        try {
            // The previous state is parsed before posting. A malformed payload is printed and
            // produces no buffer notification, while onBufferChange is handled independently.
            final PlayerState oldState = parseState(parameters);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnBufferListener listener : bufferListeners) {
                        if (listener != null) {
                            listener.onBuffer(oldState);
                        }
                    }
                }
            });
        } catch (JSONException|IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onIdle(final String parameters) {
        try {
            // Like the other state events, idle listeners receive the parsed previous state rather
            // than the new one.
            final PlayerState oldState = parseState(parameters);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnIdleListener listener : idleListeners) {
                        if (listener != null) {
                            listener.onIdle(oldState);
                        }
                    }
                }
            });
        } catch (JSONException|IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onError(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // A missing "message" throws JSONException, and then neither error listener set hears
            // about the error, even if an exception identifier was present.
            String message = obj.getString("message");
            // optInt returns -1 when "exceptionIdentifier" is missing or not numeric. -1 is read
            // as "no exception", so -1 can never name a stored Exception.
            int exceptionKey = obj.optInt("exceptionIdentifier", -1);
            // Uses remove rather than get, so each stored Exception is handed out once and then
            // dropped from the map. An identifier with no entry yields null. For example,
            // {"message":"x","exceptionIdentifier":3} with nothing under 3 reports "x" with a null
            // exception.
            Exception e = exceptionKey == -1 ? null : exceptions.remove(exceptionKey);
            // Delivery goes through notifyError, which other callers can also invoke directly with
            // their own message and Exception.
            notifyError(message, e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts two Runnables: deprecated listeners get the message, then V2 listeners get an
     * ErrorEvent. A handler runs posts on one looper thread in queue order, so every deprecated
     * listener finishes before the first V2 listener starts.
     */
    @Override
    public final void notifyError(final String message, Exception e) {
        //noinspection deprecation
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnErrorListener listener : errorListeners) {
                    if (listener != null) {
                        //noinspection deprecation
                        listener.onError(message);
                    }
                }
            }
        });

        // The ErrorEvent is built once on the calling thread and shared by all V2 listeners. Its
        // Exception part is whatever e was, null included.
        final ErrorEvent event = new ErrorEvent(message, e);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnErrorListenerV2 listener : errorListenersV2) {
                    if (listener != null) {
                        listener.onError(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onSeek(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // getInt needs both "position" and "offset". A fractional JSON number is truncated, so
            // 12.7 arrives as 12. A missing key drops the whole seek notification.
            final int position = obj.getInt("position");
            final int offset = obj.getInt("offset");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnSeekListener listener : seekListeners) {
                        if (listener != null) {
                            listener.onSeek(position, offset);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onTime(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // Both values are read with getString, which turns a JSON number into its text, and
            // then passed to TimeUtil.parseTime. A NumberFormatException from that call is caught
            // below together with JSON errors, and then no time listener runs.
            final long position = TimeUtil.parseTime(obj.getString("position"));
            final long duration = TimeUtil.parseTime(obj.getString("duration"));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnTimeListener listener : timeListeners) {
                        if (listener != null) {
                            listener.onTime(position, duration);
                        }
                    }
                }
            });
        } catch (JSONException|NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onFullscreen(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case.
            // Anything else throws, and no fullscreen notification is sent.
            final boolean fs = obj.getBoolean("fullscreen");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnFullscreenListener listener : fullscreenListeners) {
                        if (listener != null) {
                            listener.onFullscreen(fs);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onLevels(final String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // The whole object is passed to QualityLevel.parseJson rather than a nested field, so
            // which keys are required is decided there. A JSONException it throws is caught below.
            final List<QualityLevel> levels = QualityLevel.parseJson(obj);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // One Runnable serves both sets: current levels listeners first, then the
                    // deprecated quality-levels listeners, each receiving the same list instance.
                    for (OnLevelsListener listener : levelsListeners) {
                        if (listener != null) {
                            listener.onLevels(levels);
                        }
                    }

                    for (OnQualityLevelsListener listener : qualityLevelsListeners) {
                        if (listener != null) {
                            listener.onQualityLevels(levels);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onLevelsChanged(final String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // A single integer is delivered to both the current and the deprecated set. A missing
            // "currentQuality" skips both.
            final int currentQuality = obj.getInt("currentQuality");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnLevelsChangedListener listener : levelsChangedListeners) {
                        if (listener != null) {
                            listener.onLevelsChanged(currentQuality);
                        }
                    }

                    // Runs after all levels-changed listeners in the same Runnable, so deprecated
                    // quality-change listeners always see this change after the newer ones do.
                    for (OnQualityChangeListener listener : qualityChangeListeners) {
                        if (listener != null) {
                            listener.onQualityChange(currentQuality);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onVisualQuality(final String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);

            // Only the text "manual" in any case selects MANUAL. Any other mode text, including
            // unknown words, maps to AUTO. A missing "mode" still throws and stops the event.
            VisualQuality.Mode mode = obj.getString("mode").equalsIgnoreCase("manual") ?
                    VisualQuality.Mode.MANUAL : VisualQuality.Mode.AUTO;

            String reasonStr = obj.getString("reason");
            // The tests run in order with equalsIgnoreCase: "Initial Choice" gives INITIAL, "API"
            // gives API and "auto" gives AUTO. Any other text, for example "bandwidth", gives
            // UNKNOWN instead of failing the parse.
            VisualQuality.Reason reason = reasonStr.equalsIgnoreCase("initial choice") ?
                    VisualQuality.Reason.INITIAL : reasonStr.equalsIgnoreCase("api")
                    ? VisualQuality.Reason.API : reasonStr.equalsIgnoreCase("auto")
                    ? VisualQuality.Reason.AUTO : VisualQuality.Reason.UNKNOWN;

            // "label" must be a JSON object. If it is missing or not an object, the call throws
            // and no visual-quality event is sent, even though mode and reason parsed.
            QualityLevel label = QualityLevel.fromJson(obj.getJSONObject("label"));

            // The VisualQuality is built once before posting and shared by every visual-quality
            // listener.
            final VisualQuality quality = new VisualQuality(mode, reason, label);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnVisualQualityListener listener : visualQualityListeners) {
                        if (listener != null) {
                            listener.onVisualQuality(quality);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onAudioTracks(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);

            // The whole object goes to AudioTrack.parseJson. The list it returns is shared by
            // every audio-tracks listener.
            final List<AudioTrack> audioTracks = AudioTrack.parseJson(obj);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAudioTracksListener listener : audioTracksListeners) {
                        if (listener != null) {
                            listener.onAudioTracks(audioTracks);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onAudioTrackChanged(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // "currentTrack" is required. The same index goes to the current set first and the
            // deprecated set second.
            final int currentTrack = obj.getInt("currentTrack");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Newer audio-track-changed listeners are looped first, so deprecated
                    // listeners never see a track change before them.
                    for (OnAudioTrackChangedListener listener : audioTrackChangedListeners) {
                        if (listener != null) {
                            listener.onAudioTrackChanged(currentTrack);
                        }
                    }

                    for (OnAudioTrackChangeListener listener : audioTrackChangeListeners) {
                        if (listener != null) {
                            //noinspection deprecation
                            listener.onAudioTrackChange(currentTrack);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onMute(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // getBoolean also accepts "true" or "false" as strings. A missing or other value drops
            // the mute notification.
            final boolean mute = obj.getBoolean("mute");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnMuteListener listener : muteListeners) {
                        if (listener != null) {
                            listener.onMute(mute);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onCaptionsList(final String parameters) {
        // Parses the raw string directly rather than through a JSONObject, with no try block. When
        // parsing yields null, processCaptions is skipped and listeners are called with null.
        final List<Caption> captions = Caption.listFromJson(parameters);

        if (captions != null) {
            MediaUtil.processCaptions(captions);
        }

        // The same list, possibly null, goes to every captions-list listener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnCaptionsListListener listener : captionsListListeners) {
                    if (listener != null) {
                        listener.onCaptionsList(captions);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onCaptionsChanged(final String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // "track" is an int index, and "tracks" must be a JSON array. That array is passed to
            // the Caption.listFromJson overload that takes a JSONArray, whereas onCaptionsList
            // passes the raw string.
            final int track = obj.getInt("track");
            final List<Caption> captions = Caption.listFromJson(obj.getJSONArray("tracks"));

            // Processing is skipped for a null list, but the Runnable is still posted and both
            // sets are called with the null list.
            if (captions != null) {
                MediaUtil.processCaptions(captions);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnCaptionsChangedListener listener : captionsChangedListeners) {
                        if (listener != null) {
                            listener.onCaptionsChanged(track, captions);
                        }
                    }

                    // Deprecated captions-change listeners run after all captions-changed
                    // listeners, with the same track and list.
                    for (OnCaptionsChangeListener listener : captionsChangeListeners) {
                        if (listener != null) {
                            //noinspection deprecation
                            listener.onCaptionsChange(track, captions);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onAdClick(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // The tag-based part sits in its own try, so a payload without "tag" skips only these
            // listeners. The V2 part below parses parameters again independently of this
            // JSONObject.
            final String tag = obj.getString("tag");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdClickListener listener : adClickListeners) {
                        if (listener != null) {
                            listener.onAdClick(tag);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Notify v2 Listeners
        final AdClickEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseAdClick(parameters);
        // Queued after the tag-based post, so for one click all tag-based listeners finish before
        // the first V2 listener runs, even though both come from the same parameters string.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnAdClickListenerV2 listener : adClickListenersV2) {
                    if (listener != null) {
                        listener.onAdClick(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onAdComplete(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);

            // As with clicks, a missing "tag" stops only the tag-based ad-complete listeners. The
            // V2 object below is parsed from the raw string separately.
            final String tag = obj.getString("tag");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdCompleteListener listener : adCompleteListeners) {
                        if (listener != null) {
                            listener.onAdComplete(tag);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Notify v2 Listeners
        final AdCompleteEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseAdComplete(parameters);
        // The V2 ad-complete post follows the tag-based one in the handler queue.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnAdCompleteListenerV2 listener : adCompleteListenersV2) {
                    if (listener != null) {
                        listener.onAdComplete(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onAdSkipped(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // "tag" is the only field read for the tag-based skip callback. Any other payload data
            // reaches only V2 listeners, through EventParser.
            final String tag = obj.getString("tag");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdSkippedListener listener : adSkippedListeners) {
                        if (listener != null) {
                            listener.onAdSkipped(tag);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Notify v2 Listeners
        final AdSkippedEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseAdSkipped(parameters);
        // V2 ad-skipped listeners run after the tag-based ones for the same skip.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnAdSkippedListenerV2 listener : adSkippedListenersV2) {
                    if (listener != null) {
                        listener.onAdSkipped(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onAdError(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            final String tag = obj.getString("tag");
            // optString falls back to "unknown" when "message" is absent, so only a missing "tag"
            // blocks delivery. For example, {"tag":"t"} is delivered as ("t", "unknown").
            final String message = obj.optString("message", "unknown");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdErrorListener listener : adErrorListeners) {
                        if (listener != null) {
                            listener.onAdError(tag, message);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onAdImpression(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            final String tag = obj.getString("tag");
            // All three keys are required and must use the lowercase spellings "creativetype" and
            // "adposition". A missing one skips the tag-based impression listeners, but not the V2
            // listeners.
            final String creativeType = obj.getString("creativetype");
            final String adPosition = obj.getString("adposition");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdImpressionListener listener : adImpressionListeners) {
                        if (listener != null) {
                            listener.onAdImpression(tag, creativeType, adPosition);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Notify v2 Listeners
        final AdImpressionEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseAdImpression(parameters);
        // V2 impression listeners receive the EventParser object in a post queued after the
        // tag-based one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnAdImpressionListenerV2 listener : adImpressionListenersV2) {
                    if (listener != null) {
                        listener.onAdImpression(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onAdTime(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            final String tag = obj.getString("tag");
            // Position and duration go through the same getString plus TimeUtil.parseTime path as
            // onTime, and a NumberFormatException from it is caught below.
            final long position = TimeUtil.parseTime(obj.getString("position"));
            final long duration = TimeUtil.parseTime(obj.getString("duration"));
            // "sequence" defaults to -1 when it is absent or not numeric, so a payload without it
            // still delivers tag, position and duration.
            final int sequence = obj.optInt("sequence", -1);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdTimeListener listener : adTimeListeners) {
                        if (listener != null) {
                            listener.onAdTime(tag, position, duration, sequence);
                        }
                    }
                }
            });

        } catch (JSONException|NumberFormatException e) {
            e.printStackTrace();
        }

        // Notify v2 Listeners
        final AdTimeEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseAdTime(parameters);
        // V2 ad-time listeners are notified even when the tag-based parse above failed, because
        // this post is outside that try.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnAdTimeListenerV2 listener : adTimeListenersV2) {
                    if (listener != null) {
                        listener.onAdTime(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onAdPause(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            final String tag = obj.getString("tag");
            // parseOldState reads "oldstate" from the object already parsed for "tag". An unknown
            // state name throws IllegalArgumentException, which is caught below and skips only the
            // tag-based ad-pause listeners.
            final PlayerState oldState = parseOldState(obj);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdPauseListener listener : adPauseListeners) {
                        if (listener != null) {
                            listener.onAdPause(tag, oldState);
                        }
                    }
                }
            });

        } catch (JSONException|IllegalArgumentException e) {
            e.printStackTrace();
        }

        //Notify V2 Listeners
        final AdPauseEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseAdPause(parameters);
        // The V2 ad-pause post follows the tag-based one and does not depend on "oldstate" naming
        // a PlayerState constant.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnAdPauseListenerV2 listener : adPauseListenersV2) {
                    if (listener != null) {
                        listener.onAdPause(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onAdPlay(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            final String tag = obj.getString("tag");
            // Same tag and oldstate parse as onAdPause. An unrecognised state skips only the
            // tag-based ad-play set.
            final PlayerState oldState = parseOldState(obj);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdPlayListener listener : adPlayListeners) {
                        if (listener != null) {
                            listener.onAdPlay(tag, oldState);
                        }
                    }
                }
            });

        } catch (JSONException|IllegalArgumentException e) {
            e.printStackTrace();
        }

        //Notify v2 Listeners
        final AdPlayEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseAdPlay(parameters);
        // V2 ad-play listeners run after the tag-based ad-play listeners for the same event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnAdPlayListenerV2 listener : adPlayListenersV2) {
                    if (listener != null) {
                        listener.onAdPlay(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onMeta(final String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // The metadata sits under a nested "meta" object. Posting is left to notifyMeta, so
            // callers that already hold a Metadata can use the same delivery path.
            notifyMeta(Metadata.parseJson(obj.getJSONObject("meta")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No parsing happens here. meta is posted exactly as given, null included, to every non-null
     * meta listener.
     */
    public final void notifyMeta(final Metadata meta) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnMetaListener listener : metaListeners) {
                    if (listener != null) {
                        listener.onMeta(meta);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onPlaylistComplete(String parameters) {
        // parameters is ignored, since the event carries no data. Nothing here can fail to parse,
        // so each call posts a notification.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPlaylistCompleteListener listener : playlistCompleteListeners) {
                    if (listener != null) {
                        listener.onPlaylistComplete();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onComplete(String parameters) {
        // Like onPlaylistComplete, this ignores its payload, and each call reaches every non-null
        // complete listener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnCompleteListener listener : completeListeners) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onBeforePlay(String parameters) {
        // The payload is not read, so before-play listeners cannot tell one call from another by
        // its data.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnBeforePlayListener listener : beforePlayListeners) {
                    if (listener != null) {
                        listener.onBeforePlay();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onBeforeComplete(String parameters) {
        // The payload is ignored here as well, and each call posts one notification.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnBeforeCompleteListener listener : beforeCompleteListeners) {
                    if (listener != null) {
                        listener.onBeforeComplete();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onFirstFrame(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            // "loadTime" is read as an int. A fractional number is truncated and a missing key
            // skips the notification.
            final int loadTime = obj.getInt("loadTime");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnFirstFrameListener listener : firstFrameListeners) {
                        if (listener != null) {
                            listener.onFirstFrame(loadTime);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onSeeked(String parameters) {
        // Unlike onSeek, which reports a position and an offset, this carries no data and ignores
        // its payload.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnSeekedListener listener : seekedListeners) {
                    if (listener != null) {
                        listener.onSeeked();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onDisplayClick(String parameters) {
        // The payload is ignored, and each call posts a no-argument notification.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnDisplayClickListener listener : displayClickListeners) {
                    if (listener != null) {
                        listener.onDisplayClick();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onAdRequest(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            final String tag = obj.getString("tag");
            // "tag" and "adposition" are both required for the tag-based callback, while the V2
            // request event is parsed separately below.
            final String adPosition = obj.getString("adposition");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdRequestListener listener : adRequestListeners) {
                        if (listener != null) {
                            listener.onAdRequest(tag, adPosition);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Notify v2 Listeners
        final AdRequestEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseAdRequest(parameters);
        // V2 ad-request listeners are queued after the tag-based ones.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnAdRequestListenerV2 listener : adRequestListenersV2) {
                    if (listener != null) {
                        listener.onAdRequest(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onAdStarted(String parameters) {
        try {
            JSONObject obj = new JSONObject(parameters);
            final String tag = obj.getString("tag");
            // A missing "tag" or "creativetype" drops the event entirely, because no V2 path
            // follows for ad starts.
            final String creativeType = obj.getString("creativetype");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnAdStartedListener listener : adStartedListeners) {
                        if (listener != null) {
                            listener.onAdStarted(tag, creativeType);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public final void onRelatedOpen(String parameters) {
        // Only an EventParser object is delivered. Parsing runs on the calling thread, and the
        // shared event is captured by the Runnable.
        final RelatedOpenEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseRelatedOpen(parameters);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnRelatedOpenListener listener : relatedOpenListeners) {
                    if (listener != null) {
                        listener.onRelatedOpen(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onRelatedClose(String parameters) {
        // Same shape as onRelatedOpen: parse on the calling thread, then post one shared event to
        // the related-close set.
        final RelatedCloseEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseRelatedClose(parameters);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnRelatedCloseListener listener : relatedCloseListeners) {
                    if (listener != null) {
                        listener.onRelatedClose(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onRelatedPlay(String parameters) {
        // The parsed event goes unchanged to every related-play listener.
        final RelatedPlayEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseRelatedPlay(parameters);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnRelatedPlayListener listener : relatedPlayListeners) {
                    if (listener != null) {
                        listener.onRelatedPlay(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onControls(String parameters) {
        // The ControlsEvent is parsed once and the same object goes to each controls listener.
        final ControlsEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseControls(parameters);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnControlsListener listener : controlsListeners) {
                    if (listener != null) {
                        listener.onControls(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onBufferChange(String parameters) {
        // Separate from onBuffer, which posts a previous PlayerState to bufferListeners. This
        // method feeds bufferChangeListeners with a BufferChangeEvent.
        final BufferChangeEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseBufferChange(parameters);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnBufferChangeListener listener : bufferChangeListeners) {
                    if (listener != null) {
                        listener.onBufferChange(event);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public final void onAdCompanions(String parameters) {
        // The companion event is parsed before posting and shared by all companion listeners.
        final AdCompanionEvent event = com.longtailvideo.jwplayer.events.parsers.EventParser.parseAdCompanions(parameters);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnAdCompanionsListener listener : adCompanionsListeners) {
                    if (listener != null) {
                        listener.onAdCompanions(event);
                    }
                }
            }
        });
    }

    public static PlayerState parseOldState(JSONObject obj) throws JSONException {
        return PlayerState.valueOf(obj.getString("oldstate").toUpperCase(Locale.US));
    }

    /**
     * Builds a JSONObject from the raw string and reads "oldstate". Malformed JSON or a missing
     * key throws JSONException, and an unknown name throws IllegalArgumentException, which is why
     * the state-event callers catch both.
     */
    public static PlayerState parseState(String data) throws JSONException {
        return parseOldState(new JSONObject(data));
    }


}
