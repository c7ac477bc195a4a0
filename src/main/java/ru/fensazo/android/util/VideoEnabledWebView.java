/*
 * Gives a VideoEnabledWebChromeClient a reference to the view it is set on, so fullscreen video
 * can be added to this view's root.
 */
package ru.fensazo.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView that hands itself to a VideoEnabledWebChromeClient, so fullscreen video can be laid
 * over its window.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Other clients go through unchanged; without this reference onShowCustomView would have
        // no root view to add the video to.
        if (client instanceof VideoEnabledWebChromeClient) {
            ((VideoEnabledWebChromeClient) client).webView = this;
        }
        super.setWebChromeClient(client);
    }
}
