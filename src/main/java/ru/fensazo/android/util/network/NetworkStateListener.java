package ru.fensazo.android.util.network;

/**
 * Last known network state, reset when the application starts.
 */
public class NetworkStateListener {

    public static boolean isWifi = false;

    public static boolean lastConnected = false;
}
