/*
 * Feeds a horizontal strip of category tabs to a RecyclerView and keeps one of them marked
 * selected. setItems puts fixed tabs (free, all, recommended, most read) in front of the supplied
 * categories. setSelectedItem then finds a tab by id or tag and selects it once its holder exists,
 * retrying on a delay. Selection state lives on each CategoryObject's selected flag, which
 * CategoryViewHolder reads on bind and writes on select or deselect. updateVisibleSelection
 * restyles the tabs on screen, rewrites all the flags and centres the chosen tab. Clicks arrive
 * through onItemClick and end in select, which also reports the category id to the
 * ItemClickCallback.
 */
package ru.fensazo.android.view;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.ClickableRecyclerAdapter;

public class CategoriesAdapter extends ClickableRecyclerAdapter<CategoryViewHolder>
{
    /**
     * Raw list of CategoryObject, null until setItems runs; getItemCount and every lookup
     * dereference it, so setItems must come before the adapter is attached.
     */
    public List items;
    public RecyclerView recyclerView;
    /**
     * Receives the id of the selected category from select; when it is null, selection only
     * changes the visuals.
     */
    public ItemClickCallback itemClickCallback;

    public interface ItemClickCallback {
        void itemClicked(int id);
    }

    public CategoriesAdapter(RecyclerView recyclerView, ItemClickCallback itemClickCallback)
    {
        this.recyclerView = recyclerView;
        this.itemClickCallback = itemClickCallback;
    }

    /**
     * Compares by reference, so toSelect must be an instance taken from items, not an equal copy.
     * Only holders on screen are restyled here; off-screen items get the right look later, when
     * onBindViewHolder calls bind, which reads the selected flag set below.
     */
    public final void updateVisibleSelection(CategoryObject toSelect)
    {
        if (toSelect == null)
            return;

        CategoryViewHolder selected = null;
        // Assumes the RecyclerView uses a LinearLayoutManager; any other manager makes these casts
        // throw.
        int firstVisibleIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisibleIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

        // Both indices are -1 when nothing is laid out, and then neither the holders nor the model
        // flags change.
        if (firstVisibleIndex >= 0 && lastVisibleIndex >= 0)
        {
            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
            {
                // A position in the visible range can still have no holder during layout, hence
                // the null check.
                CategoryViewHolder visibleCVH = (CategoryViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                if (visibleCVH != null)
                {
                    if (visibleCVH.item == toSelect)
                    {
                        visibleCVH.select();
                        selected = visibleCVH;
                    }
                    else
                        visibleCVH.deselect();
                }
            }

            // Sets the flag on every item so that only toSelect stays true, including items whose
            // holders are not visible.
            for (CategoryObject object : (List<CategoryObject>) items)
                object.selected = object == toSelect;

            if (selected != null)
            {
                // Scrolls by the gap between the strip's centre and the tab's centre. Example:
                // width 1080 gives center 540; a tab at left 700 with width 200 has centre 800, so
                // the strip scrolls 260 px to bring it to the middle.
                int center = recyclerView.getWidth() / 2;
                int selectedCenter = selected.itemView.getLeft() + (selected.itemView.getWidth() / 2);

                recyclerView.smoothScrollBy(selectedCenter - center, 0);
            }
        }
    }

    /**
     * Linear search that returns the first match when ids repeat and null when none matches; the
     * fixed tabs are found by their negative ids too.
     */
    public CategoryObject getCategoryById(int catId)
    {
        for (CategoryObject cat : (List<CategoryObject>) items)
            if (cat.id == catId)
                return cat;
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Falls back to 0 when no item is flagged, so next then selects index 1 and previous does
     * nothing.
     */
    public int getSelectedItemIndex()
    {
        for (int i = 0; i < items.size(); i++)
            if (((CategoryObject)items.get(i)).selected)
                return i;
        return 0;
    }

    public void next()
    {
        // At the last item nextIndex equals the size and the call does nothing; there is no
        // wrap-around.
        int nextIndex = getSelectedItemIndex() + 1;
        if (nextIndex == items.size())
            return;
        select((CategoryObject)items.get(nextIndex));
    }

    public void previous()
    {
        int prevIndex = getSelectedItemIndex() - 1;
        if (prevIndex < 0)
            return;
        select((CategoryObject)items.get(prevIndex));
    }

    /**
     * Inserts and shifts later items right; it sends no change notification itself.
     */
    public void putItem(CategoryObject object, int index)
    {
        items.add(index, object);
    }

    /**
     * Restyles first, then reports the id. Exceptions thrown by the callback are logged at debug
     * level and swallowed, so a failing listener does not undo the visual change.
     */
    public void select(CategoryObject category)
    {
        updateVisibleSelection(category);
        if (itemClickCallback != null)
            try
            {
                itemClickCallback.itemClicked(category.id);
            }
            catch (Exception e)
            {
                Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
            }
    }

    /**
     * Changes only the visuals and flags; unlike select, it does not notify itemClickCallback.
     */
    public void selectIndex(int index)
    {
        updateVisibleSelection((CategoryObject) items.get(index));
    }

    public void setItems(List<CategoryObject> items, String currentCategory)
    {
        setItems(items);
        setSelectedItem(currentCategory);
    }

    public void setSelectedItem(String tag)
    {
        // A tag matches an item when it equals the item's numeric id as text or the item's tag,
        // ignoring case: "-4" and "ALL" both pick the all tab.
        int position = -1;

        for(int i=0; i < items.size(); ++i)
        {
            CategoryObject object = (CategoryObject) items.get(i);

            if(String.valueOf(object.id).equalsIgnoreCase(tag) || String.valueOf(tag).equalsIgnoreCase(object.tag.toLowerCase()))
            {
                position = i;
                break;
            }
        }

        // Copied to a final local so the anonymous Runnable can use it.
        final int finalPosition = position;

        recyclerView.postDelayed(new Runnable()
        {
            // Counts re-posts, so the wait for a holder stops after ten retries 500 ms apart,
            // about five seconds.
            public int attempts=0;

            @Override
            public void run()
            {
                // Scrolls first so the target gets laid out and receives a holder; select runs
                // only once that holder exists, because updateVisibleSelection restyles and
                // centres visible holders only.
                recyclerView.scrollToPosition(finalPosition);

                CategoryViewHolder viewHolder = (CategoryViewHolder) recyclerView.findViewHolderForAdapterPosition(finalPosition);

                if(viewHolder!=null)
                {
                    select((CategoryObject) items.get(finalPosition));
                    Log.e("CategoriesAdapter","selecting holder");
                }
                else
                {
                    if(attempts<10)
                    {
                        recyclerView.postDelayed(this, 500);
                        Log.e("CategoriesAdapter","delaying selection");
                        attempts++;
                    }
                }
            }
        }, 0);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // Reduces position modulo the list size before the lookup; with getItemCount equal to
        // items.size(), the position is already in range.
        position %= items.size();
        holder.bind((CategoryObject) items.get(position), this);
        // Stores the holder as the item view's tag, so code that holds only the view can get back
        // to its holder.
        holder.itemView.setTag(holder);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflates with attachToRoot false because RecyclerView attaches the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_category, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onItemClick(CategoryViewHolder viewHolder) {
        select(viewHolder.item);
    }

    @Override
    public boolean onLongItemClick(CategoryViewHolder viewHolder) {
        // Treats a long press as a click but returns false, leaving the event unconsumed.
        onItemClick(viewHolder);
        return false;
    }

    public void setItems(List<CategoryObject> items)
    {
        // Capacity covers the supplied categories plus the three fixed tabs, plus one more when
        // the free tab will be added; the two conditions are exact complements.
        if (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive())
            this.items = new ArrayList<>(items.size() + 3);
        else
            this.items = new ArrayList<>(items.size() + 3 + 1);

        // The free tab appears only when authorization is skipped or no subscription is active.
        // Example: 5 categories with an active subscription give 8 items, with the first real
        // category at index 3; without a subscription they give 9, with it at index 4.
        if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive())
            this.items.add(new CategoryObject(-2, String.valueOf(recyclerView.getContext().getString(R.string.free)).toUpperCase(), "free"));

        // Fixed tab labels come from string resources in upper case; their negative ids and tags
        // are what setSelectedItem and getCategoryById match against.
        this.items.add(new CategoryObject(-4, String.valueOf(recyclerView.getContext().getString(R.string.category_all)).toUpperCase(), "all"));
        this.items.add(new CategoryObject(-3, String.valueOf(recyclerView.getContext().getString(R.string.recommended)).toUpperCase(), "recommend"));
        this.items.add(new CategoryObject(-1, String.valueOf(recyclerView.getContext().getString(R.string.most_read)).toUpperCase(), "popular"));

        // The caller's list is copied into a new list, so later changes to it do not reach the
        // adapter.
        this.items.addAll(items);
    }

    public List<CategoryObject> getItems()
    {
        return items;
    }
}
