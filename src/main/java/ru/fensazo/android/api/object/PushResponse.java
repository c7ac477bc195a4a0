package ru.fensazo.android.api.object;

public class PushResponse extends FensazoResponse {

    /**
     * 0 while pushes are on for the device.
     */
    public int disable;
}
