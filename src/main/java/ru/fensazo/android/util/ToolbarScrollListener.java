/*
 * Slides a toolbar view with list scrolling by translating it up by the scroll offset. That offset
 * is clamped between zero and the action bar height, so the toolbar moves from fully shown to
 * fully hidden.
 */
package ru.fensazo.android.util;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ToolbarScrollListener extends RecyclerView.OnScrollListener {

    public float smoothedDy;
    public int scrollY = 0;
    public final View toolbar;
    public final int toolbarHeight;

    public ToolbarScrollListener(@NonNull View toolbarView) {
        this.toolbar = toolbarView;
        toolbarHeight = AndroidUtils.getActionBarHeight();
    }

    public final void clampScroll() {
        if (scrollY > toolbarHeight) {
            scrollY = toolbarHeight;
        } else if (scrollY < 0) {
            scrollY = 0;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Averages the new delta with the previous smoothed one to damp jumps. A smoothed 10
        // followed by dy 30 gives 20, and the int cast truncates, so 5 plus 2.7 leaves scrollY at
        // 7.
        smoothedDy = (smoothedDy + dy) / 2.0f;
        scrollY = (int) (scrollY + smoothedDy);
        clampScroll();

        if (toolbar != null) {
            toolbar.setTranslationY(-scrollY);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Do nothing.
    }

    public void resetScroll() {
        scrollY = 0;
        toolbar.setTranslationY(0);
    }
}
