/*
 * Holds a PromoView for a RecyclerView row; the constructor fills the promo field through
 * ButterKnife. bind ignores its issue, magazine and flag arguments and passes the adapter's banner
 * list to setPromos. unbind and setProgress do nothing.
 */
package ru.fensazo.android.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;

public class PromoViewHolder extends RecyclerView.ViewHolder {

	public IssuesListLayout.IssuesAdapter source;

	@BindView(R.id.promo)
	public PromoView promo;

	public PromoViewHolder(IssuesListLayout.IssuesAdapter source, View view) {
		super(view);

		this.source = source;

		ButterKnife.bind(this, view);
	}

	public void bind(IssueObject issue, MagazineObject magazine, boolean allIssues) {
		promo.setPromos(source.getBannerList());
	}

	public void unbind() {
	}

	public void setProgress(Integer progress) {
	}
}
