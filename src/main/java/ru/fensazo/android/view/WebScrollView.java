/*
 * Scroll view that slides a toolbar and three mode views up as content scrolls down and back down
 * as it scrolls up, by at most toolbarHeight. onScrollChanged smooths each vertical delta,
 * accumulates it into scrollOffset, clamps it and applies it as a negative translation to all four
 * views. Handling starts only once the toolbar has been set.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class WebScrollView extends ScrollView {
    public View articleModeView;
    public View articleModeBackView;
    public View toolbar;
    public View ttsModeView;

    public int toolbarHeight;
    public int scrollOffset = 0;
    public float smoothedDelta;

    public WebScrollView(Context context) { super(context); }
    public WebScrollView(Context context, AttributeSet attrs) { super(context, attrs); }
    public WebScrollView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void resetScroll() {
        scrollOffset = 0;
    }

    public void setToolbar(View view) {
        toolbar = view;
    }

    public void setArticleMode(View articleMode) {
        articleModeView = articleMode;
    }

    public void setArticleModeBack(View articleModeBack) {
        articleModeBackView = articleModeBack;
    }

    public void setTTSMode(View ttsMode) {
        ttsModeView = ttsMode;
    }

    public void setToolbarHeight(int toolbarHeight) {
        this.toolbarHeight = toolbarHeight;
    }

    /**
     * Keeps scrollOffset between 0, where the views are fully shown, and toolbarHeight, where they
     * are moved up by a full toolbar height.
     */
    public final void clampScrollOffset() {
        if (scrollOffset > toolbarHeight) {
            scrollOffset = toolbarHeight;
        } else if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // If our ScrollView is scrolling horizontally, stop.
        if (Math.abs(oldl - l) > Math.abs(oldt - t)) {
            return;
        }

        // Do not handle ScrollView callbacks until toolbar is set
        if (toolbar == null) {
            return;
        }

        float delta = t - oldt;
        // Simple smoothing filter: average of the previous value and the new delta.
        smoothedDelta = (smoothedDelta + delta) / 2;

        // Example: a previous smoothedDelta of 10 and a new delta of 20 give 15. scrollOffset is
        // an int, so adding 7.5 to 0 stores 7. With toolbarHeight 100, an offset of 95 plus 15 is
        // clamped to 100.
        scrollOffset += smoothedDelta; // positive values will hide toolbar
        clampScrollOffset();

        articleModeView.setTranslationY(-scrollOffset);
        articleModeBackView.setTranslationY(-scrollOffset);
        toolbar.setTranslationY(-scrollOffset);
        ttsModeView.setTranslationY(-scrollOffset);
    }
}
