package com.longtailvideo.jwplayer.core.playback;

import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.chunk.Format;

// Stands for the JW Player SDK's playback EventListener: what a media item hears from its player.
public interface EventListener {
    int getContentType();

    void seekToMs(long offset);

    void onCompleted();

    void onBufferUpdate(int percentFull);

    void onDecoderInitialized(String decoderName);

    void onTracksReady(int state);

    void onQualityChanged(Format newFormat, int trigger);

    void onTimeRangeChanged(TimeRange timeRange);

    void onBufferedPosition(int rendererIndex, long newBufferedPositionUs, long downstreamFormatSwitchCount);

    void onLoadCompleted(int sourceId, int trackType, long bytesLoaded, long loadDurationMs);

    void onDownstreamFormatChanged(Format format, int trackType);

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void addOffset(long offsetMs);

    void releaseTrackers();
}
