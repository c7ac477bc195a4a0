package com.longtailvideo.jwplayer.core;

import com.google.android.exoplayer.text.Cue;
import com.longtailvideo.jwplayer.exoplayer.PlayerControls;

import java.util.List;

// Stands for the JW Player SDK's EventDispatcher, which the ExoPlayer controller reports to.
public final class EventDispatcher {

    /**
     * The controller shows cues itself in its SubtitleLayout. This player has no captions menu to
     * refresh, so there is nothing more to do here.
     */
    public void onCaptionsUpdated(PlayerControls controls) {
    }

    public interface EventListener {
        void onPlayerError(Exception exception);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onCues(List<Cue> cues, boolean single);

        void onSubtitleInsets(int left, int top, int right, int bottom);
    }
}
