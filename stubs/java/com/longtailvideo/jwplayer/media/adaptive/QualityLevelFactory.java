package com.longtailvideo.jwplayer.media.adaptive;

// Stands for the JW Player SDK's QualityLevelFactory.
public final class QualityLevelFactory {

    /** The adaptive level, which lets the player choose. */
    public static QualityLevel constructAutoQualityLevel() {
        return new QualityLevel(0, 0, 0, "Auto");
    }

    public static QualityLevel constructSimpleQualityLevelLabel(int width, int height, int bitrate, String label) {
        return new QualityLevel(width, height, bitrate, label);
    }

    /** Labelled by its height, such as "720p". */
    public static QualityLevel constructSimpleQualityLevel(int width, int height, int bitrate) {
        return new QualityLevel(width, height, bitrate, height + "p");
    }
}
