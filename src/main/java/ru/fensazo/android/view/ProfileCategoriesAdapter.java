/*
 * Lists categories as selectable rows. Plain rows swap between a normal and a green label; in
 * radio mode each row shows a radio button, and the mode is fixed in the constructor. setItems
 * stores a sorted copy of the list. A tap flips that category's selected flag in place and runs
 * the optional change listener. selectedIds collects the ids of selected categories in list order.
 * Selection is kept in the CategoryObject items rather than in the views, so rebinding a row
 * restores it.
 */
package ru.fensazo.android.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.CategoryObject;

public class ProfileCategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Stays null until setItems is called; until then the adapter reports no rows.
     */
    private List<CategoryObject> items;
    /**
     * Chooses the holder type and layout used for every row.
     */
    private boolean              radio;
    private Runnable             onChangeListener;

    public ProfileCategoriesAdapter(boolean radio)
    {
        this.radio = radio;
    }

    @Override
    public int getItemCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Both holder types extend CategoryViewHolder, so this cast holds in either mode. The tag
        // lets code that has only the row view reach its holder.
        CategoryViewHolder vh = (CategoryViewHolder) holder;
        vh.bind(items.get(position));
        vh.itemView.setTag(vh);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder vh;
        if (radio)
        {
            View v = LayoutInflater.from(parent.getContext())
                                   .inflate(R.layout.item_profile_category,
                                            parent, false);
            vh = new RadioCategoryViewHolder(v);
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext())
                                   .inflate(R.layout.category_item_layout,
                                            parent, false);
            vh = new CategoryViewHolder(v);
        }

        return vh;
    }

    /**
     * Returns an immutable empty list before setItems, otherwise a new list. Radio rows also just
     * toggle themselves, so radio mode can return more than one id.
     */
    public List<Integer> selectedIds()
    {
        List<Integer> ids = new ArrayList<>();
        if (items == null)
        {
            return Collections.emptyList();
        }
        for (CategoryObject category : items)
        {
            if (category.selected)
            {
                ids.add(category.id);
            }
        }
        return ids;
    }

    /**
     * Puts a comma after every id, trailing one included: [3, 7] gives "3,7,".
     */
    public String selectedIdsComma(List<Integer> ids)
    {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids)
        {
            sb.append(id.intValue());
            sb.append(",");
        }
        return sb.toString();
    }

    public void setItems(List<CategoryObject> items)
    {
        // Copies the list so the caller's list is not reordered, then sorts it by CategoryObject's
        // natural order. The RecyclerView is not notified here.
        this.items = new ArrayList<>(items);
        Collections.sort(this.items);
    }

    public List<CategoryObject> getItems()
    {
        // Returns the adapter's own list, so changes to its categories' selected flags are seen by
        // selectedIds and by later binds.
        return items;
    }

    public void setOnChangeListener(Runnable onChangeListener)
    {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Registers itself as the row's click listener, so a tap anywhere on the row toggles the
     * category.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public CategoryObject   category;
        public CustomTextView   nameText;
        public CustomTextView   greenNameText;

        public CategoryViewHolder(View itemView)
        {
            super(itemView);
            nameText = (CustomTextView) itemView.findViewById(R.id.category_text_view);
            greenNameText = (CustomTextView) itemView.findViewById(
                    R.id.category_green_text_view);
            itemView.setOnClickListener(this);
        }

        public void bind(CategoryObject category)
        {
            this.category = category;
            nameText.setText(category.name);

            greenNameText.setText(this.category.name);
            // Exactly one of the two labels is visible: the green one for selected categories, the
            // plain one otherwise.
            greenNameText.setVisibility(this.category.selected ? View.VISIBLE : View.GONE);
            nameText.setVisibility(this.category.selected ? View.GONE : View.VISIBLE);
        }

        public void updateSelection()
        {
            greenNameText.setVisibility(category.selected ? View.VISIBLE : View.GONE);
            nameText.setVisibility(category.selected ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v)
        {
            // Toggles the shared CategoryObject, so the change survives rebinding and shows up in
            // selectedIds.
            category.selected = !category.selected;
            updateSelection();
            if (onChangeListener != null)
            {
                onChangeListener.run();
            }
        }
    }

    /**
     * Keeps the base class's click toggle but shows the selection with a radio button instead of
     * swapping labels.
     */
    public class RadioCategoryViewHolder extends CategoryViewHolder
    {
        public AppCompatRadioButton radioButton;

        public RadioCategoryViewHolder(View itemView)
        {
            super(itemView);
            radioButton = (AppCompatRadioButton) itemView.findViewById(R.id
                                                                               .category_radio_button);
        }

        @Override
        public void bind(CategoryObject category)
        {
            // Sets only the name and the radio button; the green label handled by the base class
            // is left untouched.
            this.category = category;
            nameText.setText(category.name);

            radioButton.setChecked(category.selected);
            radioButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void updateSelection()
        {
            radioButton.setChecked(category.selected);
        }
    }
}
