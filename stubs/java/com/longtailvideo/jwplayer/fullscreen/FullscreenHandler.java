package com.longtailvideo.jwplayer.fullscreen;

import android.view.ViewGroup;

// Stands for the JW Player SDK's FullscreenHandler: what the app does when the player asks to
// enter or leave fullscreen.
public interface FullscreenHandler {
    void onFullscreenRequested();

    void onFullscreenExitRequested();

    void setUseFullscreenLayoutFlags(boolean value);

    void updateLayoutParams(ViewGroup.LayoutParams value);

    void onAllowRotationChanged(boolean value);

    void onResume();

    void onPause();

    void onDestroy();
}
