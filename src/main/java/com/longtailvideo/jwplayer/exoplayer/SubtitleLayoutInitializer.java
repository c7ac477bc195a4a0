package com.longtailvideo.jwplayer.exoplayer;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer.text.SubtitleLayout;

/**
 * Creates the controller's subtitle layout and adds it to the player view.
 */
public final class SubtitleLayoutInitializer implements Runnable {
    private final ExoPlayerController controller;

    public SubtitleLayoutInitializer(ExoPlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;

        // Until this runs, the field stays null, so dispatchCues() and applyCaptionStyle() do
        // nothing. open() posts it only when the field is null.
        controller.subtitleLayout = new SubtitleLayout(controller.context);
        controller.subtitleLayout.setLayoutParams(layoutParams);

        // Index 1 places the subtitles above the video view, which is added at index 0.
        controller.playerView.addView(controller.subtitleLayout, 1);
    }
}
