/*
 * Holds app-wide string constants for use by other classes.
 */
package ru.fensazo.android.util;

public class AppConstants {

    public static final String GOOGLE_PLUS_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static final String TEMP_IMAGE = "";

}
