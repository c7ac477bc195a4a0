package ru.fensazo.android.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.fensazo.android.util.ClickableRecyclerAdapter;

/**
 * Here is the view holder from which you should inherit
 * Also look at {@link ClickableRecyclerAdapter} to see how this thing works
 */
public abstract class ClickableViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * The listener keeps the host passed here and forwards every click on the root to
     * host.onItemClick with this holder.
     */
    public ClickableViewHolder(ClickableRecyclerAdapter host, View root) {
        super(root);

        root.setOnClickListener(view -> handleClick(host, view));
    }

    private void handleClick(ClickableRecyclerAdapter host, View caller) {
        host.onItemClick(this);
    }

    public abstract void bind(T data);
}
