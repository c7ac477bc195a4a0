/*
 * Callback told whether a panel has just opened or closed.
 */
package ru.fensazo.android.fragment.reader;

interface PanelStateChangeListener {

	void onStateChanged(boolean isOpened);
}
