/*
 * Single-method callback for objects that can check their own visibility when asked.
 */
package ru.fensazo.android.util;

public interface SelfVisibilityChecker {

    void checkVisibility();
}
