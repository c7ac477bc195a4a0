package com.longtailvideo.jwplayer.media.adaptive;

// Stands for the JW Player SDK's VisualQuality: the level shown, and how and why it was chosen.
public final class VisualQuality {
    public final Mode mode;
    public final Reason reason;
    public final QualityLevel qualityLevel;

    public VisualQuality(Mode mode, Reason reason, QualityLevel qualityLevel) {
        this.mode = mode;
        this.reason = reason;
        this.qualityLevel = qualityLevel;
    }

    public enum Mode {
        AUTO, MANUAL
    }

    public enum Reason {
        INITIAL, API, AUTO, UNKNOWN
    }
}
