/*
 * Binds one category tab: it shows the tab's name and colours the text by the model's selected
 * flag. A click hands the holder to the adapter's onItemClick and then marks itself selected.
 * select and deselect write both the flag on the bound CategoryObject and the text colour, so the
 * model and the view stay in step.
 */
package ru.fensazo.android.view;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.util.ClickableRecyclerAdapter;

public class CategoryViewHolder extends RecyclerView.ViewHolder {
    public CategoryObject item;
    public CustomTextView textView;
    public ClickableRecyclerAdapter<CategoryViewHolder> host;

    public CategoryViewHolder(View parent)
    {
        super(parent);
        textView = (CustomTextView) parent.findViewById(R.id.category_text_view);

        // Clicks rely on host and item, which bind sets, so the holder must be bound before it can
        // be clicked.
        parent.setOnClickListener(v -> handleClick(v));
    }

    private void handleClick(View view)
    {
        host.onItemClick(this);
        // Runs after the adapter has handled the click, so the adapter's deselection of the other
        // tabs comes first.
        select();
    }

    public void bind(CategoryObject item, ClickableRecyclerAdapter<CategoryViewHolder> host)
    {
        this.item = item;
        this.host = host;

        textView.setText(this.item.name);

        // Restores the look from the flag because holders are recycled and may still carry the
        // previous item's colour.
        if (this.item.selected)
            select();
        else
            deselect();
    }

    public void deselect()
    {
        item.selected = false;
        textView.setTextColor(ContextCompat.getColor(BaseFensazoApp.getAppContext(), R.color.tab_text_color));
    }

    public void select()
    {
        item.selected = true;
        textView.setTextColor(ContextCompat.getColor(BaseFensazoApp.getAppContext(), R.color.tab_text_color_active));
    }
}
