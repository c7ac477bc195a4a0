package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

// Stands for ExoPlayer 1.x's AudioCapabilitiesReceiver: tells its listener when an HDMI audio
// output is plugged in or out.
public final class AudioCapabilitiesReceiver {
    private final Context context;
    private final Listener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast delivered on registering is the current state, not a change.
            if (!isInitialStickyBroadcast()) {
                listener.onAudioCapabilitiesChanged(new AudioCapabilities());
            }
        }
    };

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void register() {
        context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }
}
