/*
 * Adapts the sliding panel's callbacks to a PanelStateChangeListener that learns only whether the
 * panel is now expanded. Every other state reports false, slide offsets are ignored, and
 * exceptions from the listener are logged instead of thrown.
 */
package ru.fensazo.android.fragment.reader;

import android.util.Log;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

final class SlidingUpPanelStateListener implements SlidingUpPanelLayout.PanelSlideListener {

    public final PanelStateChangeListener panelListener;

    public SlidingUpPanelStateListener(PanelStateChangeListener listener) {
        this.panelListener = listener;
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // no-op
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        try {
            panelListener.onStateChanged(newState == SlidingUpPanelLayout.PanelState.EXPANDED);
        } catch (Exception e) {
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
        }
    }
}
