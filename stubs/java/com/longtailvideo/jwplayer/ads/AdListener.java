package com.longtailvideo.jwplayer.ads;

// Stands for the JW Player SDK's AdListener: the ad side hears content play requests and content ends.
public interface AdListener {
    void onContentPlayRequested();

    void onContentComplete();
}
