package com.google.android.exoplayer;

// Stands for ExoPlayer 1.x's MediaFormat: the format of one track.
public final class MediaFormat {
    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;
    // MediaPlayer reports no adaptive tracks.
    public final boolean adaptive = false;

    /** From a track's format as MediaPlayer reports it, which may be null. */
    MediaFormat(String trackId, android.media.MediaFormat format, String language) {
        this.trackId = trackId;
        this.mimeType = format != null ? format.getString(android.media.MediaFormat.KEY_MIME) : null;
        this.bitrate = intOf(format, android.media.MediaFormat.KEY_BIT_RATE);
        this.width = intOf(format, android.media.MediaFormat.KEY_WIDTH);
        this.height = intOf(format, android.media.MediaFormat.KEY_HEIGHT);
        this.language = language;
    }

    private static int intOf(android.media.MediaFormat format, String key) {
        return format != null && format.containsKey(key) ? format.getInteger(key) : 0;
    }
}
