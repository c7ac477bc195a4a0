package ru.fensazo.android.util;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import gr.escsoft.michaelprimez.revealedittext.tools.UITools;
import gr.escsoft.michaelprimez.searchablespinner.interfaces.ISpinnerSelectedView;

import java.util.ArrayList;

import ru.fensazo.android.R;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.PartnerObject;
import ru.fensazo.android.api.object.PartnersResponse;
import ru.fensazo.android.view.ImageProgressView;

/**
 * Spinner adapter whose position 0 is the "no selection" row, so data for position p sits at p -
 * 1. partners must stay index-aligned with displayedItems.
 */
public class PartnersListAdapter extends ArrayAdapter<String> implements Filterable, ISpinnerSelectedView {
    public Context context;
    public ArrayList allItems;
    public ArrayList displayedItems;
    public PartnersResponse response;
    public ArrayList<PartnerObject> partners;

    public StringFilter filter = new StringFilter();

    /**
     * View types
     */
    public enum ItemViewType {
        ITEM,
        NO_SELECTION_ITEM;

        public static ItemViewType[] getAllValues() {
            return new ItemViewType[]{ITEM, NO_SELECTION_ITEM};
        }
    }

    public PartnersListAdapter(Context context, ArrayList<String> data, PartnersResponse response) {
        super(context, R.layout.view_list_item);
        this.context = context;
        this.displayedItems = data;
        this.allItems = data;
        this.response = response;
        // With no response, partners stays null. Icon loading then throws, which is caught per
        // row.
        partners = this.response != null ? response.partners : null;
    }

    @Override
    public long getItemId(int position) {
        return displayedItems == null || position <= 0 ? -1 : displayedItems.get(position - 1).hashCode();
    }

    /**
     * Lets the spinner know what to display when there is no selection.
     *
     * @return A view that will be used as the "no selection" item
     */
    @Override
    public View getNoSelectionView() {
        return View.inflate(context, R.layout.view_list_no_selection_item, null);
    }

    /**
     * @return The total number of items for this adapter, INCLUDING the "no selection" item
     */
    @Override
    public int getCount() {
        // The +1 accounts for the "no selection" row. A null list yields no rows at all.
        return displayedItems == null ? 0 : displayedItems.size() + 1;
    }

    /**
     * @param position The position of the selected value
     * @return The selected value, as a string
     */
    @Override
    public String getItem(int position) {
        return displayedItems == null || position <= 0 ? null : (String) displayedItems.get(position - 1);
    }

    /**
     * @param position The position of the selected value
     * @return The partner of that value, null for the "no selection" item
     */
    public PartnerObject getPartnerItem(int position) {
        return partners == null || position <= 0 ? null : partners.get(position - 1);
    }

    /**
     * Builds the view shown for the selected item. Position 0 is the "no selection" item,
     * the data of any other position is at position - 1.
     *
     * @param position the position of the view to return
     * @return the view corresponding to the data at the specified position
     */
    @Override
    public View getSelectedView(int position) {
        View view;
        if (position == 0) {
            view = getNoSelectionView();
        } else {
            view = View.inflate(context, R.layout.view_list_item, null);

            final ImageProgressView imgVw = view.findViewById(R.id.ImgVw_Letters);
            TextView txtVwName = view.findViewById(R.id.TxtVw_DisplayName);
            try {
                // The icon comes from the partner at the same shifted index. Any failure here is
                // logged and the row still gets its name.
                imgVw.setImageURI(partners.get(position - 1).ico, 0, 0, new DownloadManager.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        applyColorFilter((Drawable) result);
                    }

                    private void applyColorFilter(Drawable drawable) {
                        // Multiplies each channel by 0xf7/0xff and adds nothing, for example 255
                        // becomes 247, a slight dimming of the icon.
                        LightingColorFilter lightingColorFilter = new LightingColorFilter(0xf7f7f7, 0x000000);
                        drawable.setColorFilter(lightingColorFilter);
                    }

                    @Override
                    public void onError(Throwable error) {
                        // On download error, shows a letter avatar built from the displayed name.
                        imgVw.setImageDrawable(createDrawableFor((String) displayedItems.get(position - 1)));
                    }
                });
            } catch (Exception exc) {
                Log.d("Error", exc.toString());
            }

            txtVwName.setText((CharSequence) displayedItems.get(position - 1));
        }

        return view;
    }

    /**
     * Builds the list row. Position 0 is the "no selection" item,
     * the data of any other position is at position - 1.
     *
     * @param position     the position of the view to return
     * @param recycledView the recycled view (not reused)
     * @param parent       this parent
     * @return the view corresponding to the data at the specified position
     */
    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        View view;
        if (position == 0) {
            view = getNoSelectionView();
        } else {
            view = View.inflate(context, R.layout.view_list_item, null);

            final ImageProgressView imgVw = view.findViewById(R.id.ImgVw_Letters);
            TextView txtVwName = view.findViewById(R.id.TxtVw_DisplayName);
            try {
                imgVw.setImageURI(partners.get(position - 1).ico, 0, 0, new DownloadManager.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        applyColorFilter((Drawable) result);
                    }

                    private void applyColorFilter(Drawable drawable) {
                        LightingColorFilter lightingColorFilter = new LightingColorFilter(0xf7f7f7, 0x000000);
                        drawable.setColorFilter(lightingColorFilter);
                    }

                    @Override
                    public void onError(Throwable error) {
                        imgVw.setImageDrawable(createDrawableFor((String) displayedItems.get(position - 1)));
                    }
                });
            } catch (Exception exc) {
                Log.d("Error", exc.toString());
            }

            txtVwName.setText((CharSequence) displayedItems.get(position - 1));
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Keeps partners in step with names. A name's index in allItems is used to look up
     * response.partners, so both lists must share order and length.
     */
    public class StringFilter extends Filter {

        public ArrayList<PartnerObject> filteredPartners = null;

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Reset on every run. performFiltering runs on a worker thread and publishResults
            // reads the field afterwards on the UI thread.
            filteredPartners = null;
            final FilterResults oReturn = new FilterResults();
            // An empty or null query restores the full name list and all partners.
            if (TextUtils.isEmpty(constraint)) {
                oReturn.count = allItems.size();
                oReturn.values = allItems;
                filteredPartners = response.partners;
            } else {
                filteredPartners = new ArrayList<>();
                final ArrayList<String> list = new ArrayList<>();
                // Case-insensitive substring match, lowercased with the default locale.
                final String query = constraint.toString().toLowerCase();
                int index = 0;
                for (String s : (ArrayList<String>)allItems) {
                    if (s.toString().toLowerCase().contains(query)) {
                        list.add(s);
                        filteredPartners.add(response.partners.get(index));
                    }
                    index++;
                }
                oReturn.count = list.size();
                oReturn.values = list;
            }
            return oReturn;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            displayedItems = (ArrayList<String>) results.values;
            partners = filteredPartners;
            notifyDataSetChanged();
        }
    }

    /**
     * Letter avatar: a 32dp circle showing the uppercased first character. Its colour is derived
     * from the title, so the same name always gets the same colour. A null or empty title gives a
     * grey "?".
     */
    private TextDrawable createDrawableFor(String title) {
        TextDrawable drawable;
        if (!TextUtils.isEmpty(title)) {
            int color = ColorGenerator.MATERIAL.getColor(title);
            drawable = TextDrawable.builder()
                .beginConfig().width(UITools.dpToPx(context, 32)).height(UITools.dpToPx(context, 32)).textColor(android.graphics.Color.WHITE).toUpperCase().endConfig()
                .round().build(title.substring(0, 1), color);
        } else {
            drawable = TextDrawable.builder()
                .beginConfig().width(UITools.dpToPx(context, 32)).height(UITools.dpToPx(context, 32)).endConfig()
                .round().build("?", android.graphics.Color.GRAY);
        }
        return drawable;
    }
}
