package com.longtailvideo.jwplayer.ads;

// Stands for the JW Player SDK's AdHandler$1, the step AdHandler posts when its content has ended:
// it tells the ad listeners.
public final class AdHandler$1 implements Runnable {
    private final AdHandler adHandler;

    public AdHandler$1(AdHandler adHandler) {
        this.adHandler = adHandler;
    }

    @Override
    public void run() {
        for (AdListener listener : adHandler.listeners) {
            listener.onContentComplete();
        }
    }
}
