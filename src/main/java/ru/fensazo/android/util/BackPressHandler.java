package ru.fensazo.android.util;

/**
 * Returning false leaves the back press to the caller's default handling.
 */
public interface BackPressHandler {
    /**
     * Called when the user presses back button
     * @return is back press handler as consumed the event
     */
    boolean onBackPressed();
}
