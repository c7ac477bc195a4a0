/*
 * Shows the user's interest categories as a checkable list inside an AlertDialog and saves the
 * choice to the server. onCreateDialog inflates the layout and runs onViewCreated on it. That
 * fills the adapter through two chained requests: first the full category list for the device
 * country, then the ids the user already follows, which are marked selected. Pressing OK goes
 * through onPositiveButtonClick to onTickClick, which sends the selected ids. On success it stores
 * them on the shared profile and reports the new count to the target fragment, which must
 * implement Callback.
 */
package ru.fensazo.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.view.ProfileCategoriesAdapter;

public class ProfileCategoriesDialogFragment extends BaseDialogFragment {

    public static final String TAG = "ProfileCategoriesDialogFragment";
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    public ProfileCategoriesAdapter adapter;
    public Callback callback;
    /**
     * Taken from the adapter right after it is created, before either request has filled it;
     * onTickClick compares the current selection against it to decide whether to log a category
     * change.
     */
    public List initialSelectedIds;

    public final void onPositiveButtonClick(DialogInterface dialog, int which) {
        // Only the OK button starts the update; Cancel has no listener and just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onTickClick();
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_profile_categories, null);
        v.setBackground(null);
        AlertDialog dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Holo_Dialog)
                .setTitle(R.string.choose_categories)
                .setPositiveButton(R.string.ok, this::onPositiveButtonClick)
                .setNegativeButton(R.string.cancel, null)
                .setView(v)
                .create();

        // The layout's own tick button and title divider are hidden, and the dialog's title and OK
        // button take their place.
        v.findViewById(R.id.tick_button).setVisibility(View.GONE);
        v.findViewById(R.id.titleDivider).setVisibility(View.GONE);

        // The view is built here for the dialog, so the list setup and loading in onViewCreated
        // are run on it directly.
        onViewCreated(v, savedInstanceState);
        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once the dialog is shown, which super.onStart does, so their text
        // colour is set after that call.
        AlertDialog dialog = (AlertDialog) getDialog();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }


    public interface Callback {
        void onCountChanged(int i);
    }


    public void onTickClick() {
        List<CategoryObject> dataSet = adapter.getItems();
        final List selectedIds = new ArrayList();
        // Each selected id is followed by a comma, so selected ids 3 and 7 give "3,7,".
        String categories = "";

        for (CategoryObject category : dataSet) {
            if (category.selected) {
                categories += category.id + ",";
                selectedIds.add(category.id);
            }
        }

        // Analytics logs a category change only when the adapter's current selection differs from
        // initialSelectedIds.
        if (!adapter.selectedIds().equals(initialSelectedIds)) {
            BaseFensazoApp.getAnalyticsStrategy().changeCategories();
        }

        showProgress();

        // The dialog closes itself on OK and its own calls are cancelled with it, so the update
        // is bound to the profile screen that asked for it.
        FensazoApi.getApi().updateCategories(categories, FensazoTokenObject.getInstance().getToken()).enqueue(new FragmentResponseCallback<FensazoResponse>(getTargetFragment()) {
            @Override
            public void onSuccess(FensazoResponse response) {
                // The shared profile and the count are updated only after the server accepts the
                // change, so a failed request leaves the old categories in place.
                FensazoProfileObject.getInstance().categories = selectedIds;
                if (null != callback) {
                    callback.onCountChanged(selectedIds.size());
                }
            }


            @Override
            public void releaseUi() {
                hideProgress();
            }
        });
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_selectprofilecategoriesscreen);

        // Throws ClassCastException if the target fragment does not implement Callback; a missing
        // target gives null, which onTickClick checks before use.
        callback = (Callback) getTargetFragment();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ProfileCategoriesAdapter(true);
        recyclerView.setAdapter(adapter);
        initialSelectedIds = adapter.selectedIds();

        showProgress();

        // get country code
        String countryCode;
        try {
            // Takes the first two letters of the default locale's country. An empty country makes
            // substring throw, and the catch then falls back to the fixed code.
            countryCode = Locale.getDefault().getCountry().substring(0, 2);
        } catch (Exception e) {
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
            countryCode = "es";
        }

        // The category list is loaded first, so the adapter already has items before the followed
        // ids are matched against them.
        enqueue(FensazoApi.getApi().categoriesList(countryCode.toLowerCase()), new FragmentResponseCallback<CategoriesResponse>(this) {
            @Override
            public void onSuccess(CategoriesResponse response) {
                CategoriesResponse.save(response);
                adapter.setItems(CategoriesResponse.getInstance().getDisplayedItems());
                adapter.notifyDataSetChanged();

                enqueue(FensazoApi.getApi().getCategories(FensazoTokenObject.getInstance().getToken()), new FragmentResponseCallback<InterestingCategoriesResponse>(ProfileCategoriesDialogFragment.this) {
                    @Override
                    public void onSuccess(InterestingCategoriesResponse response) {
                        InterestingCategoriesResponse.save(response);
                        // With no followed ids, the list stays fully unselected and only the
                        // progress is hidden.
                        if (response.getItems() == null) {
                            hideProgress();
                            return;
                        }
                        // Each followed id is compared with every adapter item, so the work grows
                        // with both list sizes; every matching item is marked selected.
                        for (int j = 0; j < response.getItems().size(); j++) {
                            for (CategoryObject object : adapter.getItems()) {
                                // Ids with no matching category are ignored.
                                if (object.id == response.getItems().get(j)) {
                                    object.selected = true;
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();
                        hideProgress();
                    }

                    @Override
                    public void onError(int errorCode, @Nullable String errorMsg) {
                        // Whichever request fails, the progress is hidden and the list keeps
                        // whatever was already loaded.
                        hideProgress();
                    }
                });
            }


            @Override
            public void onError(int errorCode, @Nullable String errorMsg) {
                hideProgress();
            }
        });
    }
}
