package ru.fensazo.android.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.util.Connectivity;

/**
 * Follows the phone's network state, reset when the application starts. When the connection, or
 * Wi-Fi while downloads wait for it, comes back, the registered downloads go on.
 */
public class NetworkStateListener extends BroadcastReceiver {

    public static boolean isWifi = false;

    public static boolean lastConnected = false;

    /**
     * Registered from the application's context: since Android 7 a receiver in the manifest no
     * longer hears of connectivity changes.
     */
    public static void register(Context context) {
        context.registerReceiver(new NetworkStateListener(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = Connectivity.isConnected(), wifi = Connectivity.wifiEnabled();
        if (connected && !lastConnected || wifi && !isWifi && Connectivity.wifiRequired()) {
            DownloadManager.restartRunnables();
        }
        lastConnected = connected;
        isWifi = wifi;
    }
}
