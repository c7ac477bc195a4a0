/*
 * A two-outcome listener for a permission request: granted or declined.
 */
package ru.fensazo.android.util;

public interface PermissionCallback {
    void onSuccess();

    void onDecline();
}
