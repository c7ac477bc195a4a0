/*
 * Static helpers that read the active network from the system connectivity service, plus the
 * Wi-Fi-only download preference.
 */
package ru.fensazo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.api.SharedPreferencesAPI;

/**
 * Network state checks of the application context.
 */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give null, which every check here treats as
        // not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Uses the application context, so callers don't need to pass one.
     */
    public static boolean isConnected() {
        NetworkInfo info = getNetworkInfo(BaseFensazoApp.getAppContext());
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Only a connected network of Wi-Fi type counts; mobile data or any other type gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when downloads may go on now: connected through Wi-Fi.
     */
    public static boolean wifiEnabled() {
        return isConnectedWifi(BaseFensazoApp.getAppContext());
    }

    /**
     * The user's "download only on Wi-Fi" setting.
     */
    public static boolean wifiRequired() {
        // Comes from SharedPreferencesAPI and does not depend on the current network state.
        return SharedPreferencesAPI.getBoolean(Strings.LOAD_ON_WIFI_ONLY);
    }
}
