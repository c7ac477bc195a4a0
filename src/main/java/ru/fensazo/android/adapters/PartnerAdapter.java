/*
 * Shows partner cards with an icon and a name, filters them by name, and opens a login fragment
 * for a tapped partner. items is the list currently displayed, and allItems is the full list. Both
 * start as the same ArrayList. PartnerFilter builds its results from allItems and replaces items
 * in publishResults, so the displayed list shrinks and grows while the source stays whole.
 */
package ru.fensazo.android.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.Serializable;
import java.util.ArrayList;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.api.object.PartnerObject;
import ru.fensazo.android.fragment.ParceiroLoginFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ImageUtils;
import ru.fensazo.android.view.ItemClickListener;
import ru.fensazo.android.view.PartnerHolder;

public class PartnerAdapter extends RecyclerView.Adapter<PartnerHolder> implements Filterable {
  public ArrayList items;
  public ArrayList allItems;


  public BaseActivity activity;
  public Context context;
  public PartnerFilter filter;


  public PartnerAdapter(BaseActivity activity, ArrayList<PartnerObject> items) {
    this.activity = activity;
    this.context = activity.getApplicationContext();
    this.items = items;
    // Both fields point to the same list object until the first filter result replaces items.
    this.allItems = items;
  }

  @Override
  public Filter getFilter() {
    // The filter is created once and kept, always matching against allItems.
    if (filter == null)
    {
      filter=new PartnerFilter(allItems,this);
    }

    return filter;
  }


  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(final PartnerHolder holder, final int position) {
    try {
      // Loads the partner icon through Glide; if the load fails, the listener swaps in a drawable
      // built from the partner name.
      ImageUtils.loadImage(BaseActivity.getCurrentActiveActivity(), ((PartnerObject) items.get(position)).ico, holder.img, 0, new RequestListener<String>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<String> target, boolean isFirstResource) {
          try {
            holder.img.setImageDrawable(ImageUtils.getTextDrawable( ((PartnerObject) items.get(position)).name, BaseActivity.getCurrentActiveActivity()));
          } catch (Exception ex) {
            Log.d("Error", ex.getMessage());
          }
          // Returning false lets Glide continue its normal failure handling on the target after
          // the text drawable is set.
          return false;
        }

        @Override
        public boolean onResourceReady(String resource, Object model, Target<String> target, DataSource dataSource, boolean isFirstResource) {
          return false;
        }
      });
      // Setting the name inside the try means a failure here is logged instead of breaking the
      // bind.
      holder.partnerName.setText(((PartnerObject) items.get(position)).name);
    } catch (Exception e) {
      Log.d("Error", e.getLocalizedMessage());
    }

    // A new listener is set on every bind, so a recycled holder opens the partner for its latest
    // position.
    holder.setItemClickListener(new ItemClickListener() {
      @Override
      public void onItemClick(View v, int pos) {
        Fragment newFragment = new ParceiroLoginFragment();
        Bundle args = new Bundle();
        // The partner object is passed under "partner" as a Serializable for ParceiroLoginFragment
        // to read.
        args.putSerializable("partner", (Serializable) items.get(position));
        newFragment.setArguments(args);
        AndroidUtils.openFragment(BaseActivity.getCurrentActiveActivity(), newFragment);
      }
    });
  }

  @Override
  public PartnerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.partner_card, parent, false);
    return new PartnerHolder(view);
  }
}
