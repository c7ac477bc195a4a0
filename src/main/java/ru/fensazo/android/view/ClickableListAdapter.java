package ru.fensazo.android.view;

import java.util.List;

import ru.fensazo.android.util.ClickableRecyclerAdapter;

/**
 * Clickable adapter over a fixed list: each holder is bound to the item at its position.
 */
public abstract class ClickableListAdapter<VH extends ClickableViewHolder<I>, I> extends ClickableRecyclerAdapter<VH> {
    public final List<I> items;

    public ClickableListAdapter(List<I> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(items.get(position));
    }
}
