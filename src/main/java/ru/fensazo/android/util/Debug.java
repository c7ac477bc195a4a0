/*
 * Writes info and error messages to the log under one fixed tag, printing null text as empty.
 */
package ru.fensazo.android.util;

import android.util.Log;

public final class Debug {

	private final static String TAG = "fensaZo debug";

	public static void info(String text) {
		Log.i(TAG, text != null ? text : "");
	}
	
	public static void error(String text) {
		Log.e(TAG, text != null ? text : "");
	}
	
}
