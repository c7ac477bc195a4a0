package ru.fensazo.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a web page's fullscreen video over the whole window of its VideoEnabledWebView and tells
 * the callback when fullscreen starts and ends.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    /**
     * Set by VideoEnabledWebView.setWebChromeClient; its root view holds the video.
     */
    public VideoEnabledWebView webView;
    public ToggledFullscreenCallback toggledFullscreenCallback;
    public View videoView;
    public CustomViewCallback videoViewCallback;

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one video at a time; the page is told at once that a second one is hidden.
        if (videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        ((ViewGroup) webView.getRootView()).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        ((ViewGroup) videoView.getParent()).removeView(videoView);
        videoView = null;
        videoViewCallback.onCustomViewHidden();
        videoViewCallback = null;
        toggledFullscreenCallback.toggledFullscreen(false);
    }
}
