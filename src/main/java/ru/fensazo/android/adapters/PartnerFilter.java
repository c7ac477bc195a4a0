/*
 * Matches partners by a case-insensitive substring of their name. The Filter framework runs
 * performFiltering off the UI thread, then publishResults on it, which swaps the result into
 * adapter.items and refreshes the adapter.
 */
package ru.fensazo.android.adapters;

import android.widget.Filter;

import java.util.ArrayList;

import ru.fensazo.android.api.object.PartnerObject;

public class PartnerFilter extends Filter {
    public PartnerAdapter adapter;
    public ArrayList items;

    public PartnerFilter(ArrayList<PartnerObject> plans, PartnerAdapter adapter) {
        this.adapter=adapter;
        this.items=plans;
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // A null or empty constraint returns the full list itself, restoring every partner.
        if (constraint != null && constraint.length()>0) {
            // Both sides are uppercased, so "sho" becomes "SHO" and matches a partner named "Shop"
            // ("SHOP").
            constraint = constraint.toString().toUpperCase();
            ArrayList<PartnerObject> filteredPlans = new ArrayList();

            for (int i=0;i<items.size();i++) {
                if (((PartnerObject)items.get(i)).name.toUpperCase().contains(constraint))
                {
                    filteredPlans.add(((PartnerObject)items.get(i)));
                }
            }
            results.count=filteredPlans.size();
            results.values=filteredPlans;
        } else {
            results.count=items.size();
            results.values=items;
        }


        return results;
    }


    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        adapter.items =(ArrayList<PartnerObject>) results.values;
        // The adapter is notified as a whole because the displayed list is replaced, not edited.
        adapter.notifyDataSetChanged();
    }
}
