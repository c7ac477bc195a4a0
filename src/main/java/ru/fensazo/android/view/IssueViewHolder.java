/*
 * Shows one magazine issue as a RecyclerView row: cover image, favourite check box, magazine name,
 * number and date, an articles icon, a free or lock badge and a download progress bar. Views are
 * bound by ButterKnife in the constructor. bind fills them from an issue and its magazine and
 * installs the favourite listener, which unbind removes again. Toggling the favourite sends a
 * favour or unfavour request with the stored token and updates the issue's in_favorite flag at
 * once. When the favourite is removed, it also asks the ItemActionListener to remove this row.
 * Cover taps and long presses go to the same listener, and setProgress drives the download
 * overlay.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import retrofit2.Call;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.MyShelfFragment;

public class IssueViewHolder extends RecyclerView.ViewHolder
{
    @BindView(R.id.issue_cover_view)
    public ImageProgressView  issueCoverView;
    @BindView(R.id.favourite_check_box)
    CheckBox        favorite;
    @BindView(R.id.magazin_name_text_view)
    TextView        magazineName;
    @BindView(R.id.date_and_number_text_view)
    TextView        dateText;
    @BindView(R.id.have_articles_icon)
    ImageView       articles;
    @BindView(R.id.read_later_layout)
    View            readLaterLayout;
    @BindView(R.id.coming_soon_layout)
    View            comingSoonLayout;
    @BindView(R.id.dim_picture_layout)
    View            dimLayout;
    @BindView(R.id.free_image_view)
    ImageView   freeImageView;
    @BindView(R.id.issue_download_progress)
    CustomProgressBar progressBar;
    /**
     * When the favour request gets a response, refreshes the shelf fragment if it is the one shown
     * in the fragments container, so the new favourite appears there.
     */
    public  EmptyCallback favoriteCallback   = new EmptyCallback()
    {
        @Override
        public void onResponse(Call call, Response response)
        {
            super.onResponse(call, response);

            Context   context   = itemView.getContext();
            // Requires the item view's context to be a FragmentActivity; any other context makes
            // this cast throw ClassCastException.
            Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager()
                                                             .findFragmentById(R.id.fragments_layout);
            if (fragment instanceof MyShelfFragment)
            {
                MyShelfFragment shelfFragment = (MyShelfFragment) fragment;
                shelfFragment.update(false);
            }
        }
    };
    /**
     * Same shelf refresh as favoriteCallback, run when the unfavour request gets a response.
     */
    public  EmptyCallback unfavoriteCallback = new EmptyCallback()
    {
        @Override
        public void onResponse(Call call, Response response)
        {
            super.onResponse(call, response);
            Context   context   = itemView.getContext();
            Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager()
                                                             .findFragmentById(R.id.fragments_layout);
            if (fragment instanceof MyShelfFragment)
            {
                MyShelfFragment shelfFragment = (MyShelfFragment) fragment;
                shelfFragment.update(false);
            }
        }
    };
    public final IssuesListLayout.ItemActionListener listener;

    public IssueViewHolder(IssuesListLayout.ItemActionListener listener, View itemView)
    {
        super(itemView);

        this.listener = listener;
        ButterKnife.bind(this, itemView);
    }

    /**
     * The server call and the local in_favorite change happen together here; the callbacks only
     * refresh the shelf.
     */
    public final void onFavoriteChanged(IssueObject issue, CompoundButton buttonView, boolean isChecked)
    {
        // When auth is skipped, checking the box opens the login dialog and unchecks it again.
        // That reset calls this method once more with isChecked false, and the call returns at
        // once in this branch.
        if (FensazoProfileObject.skipAuth)
        {
            if (isChecked)
            {
                MainActivity.openLoginDialog(itemView.getContext());
                favorite.setChecked(false);
            }

            return;
        }

        if (isChecked)
        {
            FensazoApi.getApi()
                    .favorIssue(issue.id, FensazoTokenObject.getInstance().getToken())
                    .enqueue(favoriteCallback);

            // Set locally right away, so a rebind before the response already shows the new state.
            issue.in_favorite = 1;

        }
        else
        {
            FensazoApi.getApi()
                    .unfavorIssue(issue.id, FensazoTokenObject.getInstance().getToken())
                    .enqueue(unfavoriteCallback);
            issue.in_favorite = 0;
            // Unchecking also removes this row from the list through the listener.
            listener.removeAt(this);
        }
    }

    public void bind(IssueObject issue, MagazineObject magazine, boolean isTargeted)
    {
        issueCoverView.setImageURI(isTargeted ? issue.getLargeImageUrl() : issue.getImageUrl());

        // The box is set before this bind's listener is attached, so restoring the state does not
        // send a request. Any listener left from an earlier bind would still react, which is why
        // unbind clears it.
        favorite.setChecked(issue.in_favorite == 1);
        favorite.setOnCheckedChangeListener((buttonView, isChecked) ->
                                               {
                                                   onFavoriteChanged(issue, buttonView, isChecked);
                                               });
        articles.setVisibility(issue.has_articles == 1 ? View.VISIBLE : View.GONE);
        magazineName.setText(magazine.name);
        dateText.setText(issue.getShortNumAndDate(magazine));

        SubscriptionInfoResponse.get();
        // Whether the distribution model counts as portal decides which rule below controls the
        // free badge.
        boolean isPortal = FensazoProfileObject.getDistributionModel().intValue() == 2;
        // The badge starts hidden each bind; the rules below can only make it visible.
        int visibility = View.GONE;
        // In the portal model, a free issue shows the badge only to inactive users. Otherwise a
        // free issue shows it unless a signed-in user has an active subscription; for example,
        // with skipAuth set the badge shows even when the subscription is active.
        if (isPortal)
        {
            freeImageView.setImageResource(R.drawable.free_light);
            if (issue.free == IssueObject.FREE && FensazoProfileObject.getStatus() == FensazoTokenObject.USER_STATUS_INACTIVE)
            {
                visibility = View.VISIBLE;
            }
        }
        else
        {
            freeImageView.setImageResource(R.drawable.free_light);
            if (issue.free == IssueObject.FREE && !(!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()))
            {
                visibility = View.VISIBLE;
            }
        }
        // A premium issue seen by a signed-in, non-premium user gets a lock icon tinted with
        // MULTIPLY, replacing any free badge. In every other case the same colour is applied with
        // SRC_ATOP to whichever icon was set above.
        if (issue.free == IssueObject.PREMIUM && FensazoProfileObject.getStatus() != FensazoTokenObject.USER_STATUS_PREMIUM && !FensazoProfileObject.skipAuth)
        {
            freeImageView.setImageResource(R.drawable.lock);
            freeImageView.setColorFilter(
                    ContextCompat.getColor(itemView.getContext(), R.color.button_green),
                    PorterDuff.Mode.MULTIPLY);
            visibility = View.VISIBLE;
        }
        else
        {
            freeImageView.setColorFilter(
                    ContextCompat.getColor(itemView.getContext(), R.color.button_green),
                    PorterDuff.Mode.SRC_ATOP);
        }

        // The progress bar is hidden on every bind because holders are reused; a running download
        // has to be shown again through setProgress.
        freeImageView.setVisibility(visibility);
        progressBar.setVisibility(View.GONE);
    }

    @OnClick(R.id.issue_cover_view)
    public void click()
    {
        listener.onItemClick(this);
    }

    @OnLongClick(R.id.issue_cover_view)
    public boolean longClick()
    {
        return listener.onLongItemClick(this);
    }

    /**
     * null hides the bar, -1 switches it to indeterminate and any other value is shown as
     * determinate progress. A non-null value also shows the dim layer, which this method never
     * hides.
     */
    public void setProgress(Integer progressProc)
    {
        if (progressProc == null)
        {
            progressBar.setVisibility(View.GONE);
        }
        else
        {
            dimLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (progressProc == -1)
            {
                progressBar.setIndeterminate(true);
            }
            else
            {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progressProc);
            }

        }
    }

    /**
     * Clears the favourite listener so a recycled holder cannot send a favour change for the issue
     * it showed before.
     */
    public void unbind()
    {
        favorite.setOnCheckedChangeListener(null);
    }
}
