/*
 * Holds a partner row's logo and name views. Taps anywhere on the row go to the ItemClickListener
 * set after construction, with the clicked view and its layout position.
 */
package ru.fensazo.android.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.fensazo.android.R;

public class PartnerHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{

    public ImageView    img;
    public TextView     partnerName;
    public ItemClickListener itemClickListener;

    public PartnerHolder(View itemView)
    {
        super(itemView);

        img = (ImageView) itemView.findViewById(R.id.logo);
        partnerName = (TextView) itemView.findViewById(R.id.partnerName);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // itemClickListener is not checked for null, so it must be set before the row can be
        // tapped.
        itemClickListener.onItemClick(view, getLayoutPosition());
    }

    public void setItemClickListener(ItemClickListener ic)
    {
        this.itemClickListener = ic;
    }
}
