/*
 * Base for RecyclerView adapters whose subclasses handle taps and long presses per view holder.
 */
package ru.fensazo.android.util;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ClickableRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	public abstract void onItemClick(VH holder);
	public abstract boolean onLongItemClick(VH holder);
	
}
