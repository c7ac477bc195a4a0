/*
 * Callback for a tapped list item, given its view and position.
 */
package ru.fensazo.android.view;

import android.view.View;

public interface ItemClickListener
{

    void onItemClick(View view, int position);
}
