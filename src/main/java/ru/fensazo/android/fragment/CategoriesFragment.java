/*
 * Lets the user pick categories of interest, either during sign-up or from the profile, and saves
 * the choice to the server. The owner calls setFromLogin or setFromProfile before the view exists,
 * because the profile flag picks the layout, the background and what happens after saving. On view
 * creation the fragment loads the full category list, then the user's saved categories, marks
 * those as selected and records them as the initial selection. The tick button stays disabled
 * until the adapter reports a change. Pressing it sends the comma-joined ids, then either returns
 * to the profile or opens the main activity.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.List;
import java.util.Locale;
import java.util.Random;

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
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.view.ProfileCategoriesAdapter;

public class CategoriesFragment extends BaseFragment implements BackPressHandler {
    /**
     * Chooses between the profile flow and the sign-up flow. It is read by getFragmentLayout,
     * onViewCreated and onTickClick.
     */
    public boolean fromProfile = false;
    public boolean fromLogin;
    public Callback loginCallback;
    /**
     * Holds the selection as loaded from the server. In profile mode it is compared with the
     * current selection to decide whether a change is reported to analytics.
     */
    public List initialIds;

    public ProfileCategoriesDialogFragment.Callback countCallback;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.bkgImage)
    ImageView bkgImage;

    public ProfileCategoriesAdapter adapter;

    @BindView(R.id.tick_button)
    View tickButton;

    @Override
    public boolean onBackPressed() {
        // The back press is handed to the callback only in login mode with a callback set.
        // Otherwise false is returned, leaving the back press unhandled here.
        if (fromLogin && loginCallback != null) {
            return loginCallback.onBackToLogin();
        }
        return false;
    }

    @OnClick(R.id.tick_button)
    public void onTickClick() {
        final List<Integer> selectedIds = adapter.selectedIds();
        // The id list is taken once and reused, so the string that is sent, the analytics count
        // and the stored profile ids all match.
        final String comma = adapter.selectedIdsComma(selectedIds);
        showProgress();

        if (fromProfile) {
            // Profile mode reports a change only when the selection differs from initialIds. The
            // first-time flow always reports the count.
            if (!adapter.selectedIds().equals(initialIds)) {
                getAnalyticsStrategy().changeCategories();
            }
        } else {
            getAnalyticsStrategy().firstCategoriesSet(selectedIds.size());
        }
        enqueue(FensazoApi.getApi().updateCategories(comma, FensazoTokenObject.getInstance().getToken()),
                new FragmentResponseCallback<FensazoResponse>(this) {
                    @Override
                    public void releaseUi() {
                        hideProgress();
                    }

                    @Override
                    public void onSuccess(FensazoResponse response) {
                        // The profile singleton is updated only after the server accepts the
                        // change, using the same list that was sent.
                        FensazoProfileObject.getInstance().categories = selectedIds;
                        if (fromProfile) {
                            // Goes back to the profile first and then passes the new count. For
                            // example, three picked categories give onCountChanged(3).
                            getActivity().onBackPressed();
                            countCallback.onCountChanged(selectedIds.size());
                        } else {
                            LoginFragment.startMainActivity(getActivity());
                        }
                    }
                }
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (fromProfile) {
            // nextInt(4) gives 0 to 3, so rand runs from 1 to 4. Values 1 to 3 pick a walkthrough
            // background, and 4 falls through to the login background.
            final int rand = new Random().nextInt(4) + 1;
            int resId = 0;
            switch (rand) {
                case 1:
                    resId = R.drawable.walkthrough_bg_1;
                    break;
                case 2:
                    resId = R.drawable.walkthrough_bg_2;
                    break;
                case 3:
                    resId = R.drawable.walkthrough_bg_3;
                    break;
                default:
                    resId = R.drawable.login_bg;
                    break;
            }

            bkgImage.setImageResource(resId);
        }
        BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_selectcategoriesscreen);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ProfileCategoriesAdapter(fromProfile);
        recyclerView.setAdapter(adapter);
        // Captured before any items load, then replaced once the saved selection arrives.
        initialIds = adapter.selectedIds();
        // The button stays disabled until enableTickButton runs from the adapter's change
        // listener, so an untouched selection cannot be submitted.
        tickButton.setEnabled(false);
        showProgress();
        // Sends the default locale's language as a lowercase two-letter code, for example "ru".
        enqueue(FensazoApi.getApi().categoriesList(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase()),
                new FragmentResponseCallback<CategoriesResponse>(this) {
                    @Override
                    public void onSuccess(CategoriesResponse response) {
                        CategoriesResponse.save(response);
                        adapter.setItems(CategoriesResponse.getInstance().getDisplayedItems());
                        // The change listener is attached only after the loaded items are set on
                        // the adapter.
                        adapter.setOnChangeListener(() -> enableTickButton());
                        adapter.notifyDataSetChanged();

                        // The saved selection is requested only after the full list has loaded,
                        // since marking works only on items the adapter already holds.
                        enqueue(FensazoApi.getApi().getCategories(FensazoTokenObject.getInstance().getToken()),
                                new FragmentResponseCallback<InterestingCategoriesResponse>(CategoriesFragment.this) {

                                    @Override
                                    public void onSuccess(InterestingCategoriesResponse response) {
                                        InterestingCategoriesResponse.save(response);
                                        // With no saved items the callback returns early, skipping
                                        // the refresh and leaving initialIds as captured before
                                        // loading.
                                        if (response.getItems() == null) {
                                            return;
                                        }
                                        // Every adapter item whose id appears in the response is
                                        // marked selected. Response ids with no matching item are
                                        // ignored.
                                        for (int i = 0; i < response.getItems().size(); i++) {
                                            for (CategoryObject co : adapter.getItems()) {
                                                if (co.id == response.getItems().get(i).intValue())
                                                    co.selected = true;
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                        // Recaptured after marking, so onTickClick compares the
                                        // user's edit against the server state.
                                        initialIds = adapter.selectedIds();
                                    }

                                    @Override
                                    public void releaseUi() {
                                        // Progress for the nested request is hidden here. The
                                        // outer callback hides it itself only in onError, so after
                                        // a successful list load the indicator stays up until this
                                        // request finishes.
                                        CategoriesFragment.this.hideProgress();
                                    }
                                }
                        );
                    }

                    @Override
                    public void onError(int statusCode, String message) {
                        hideProgress();
                    }
                }
        );
    }

    @Override
    public int getFragmentLayout() {
        return fromProfile ? R.layout.fragment_profile_categories : R.layout.fragment_categories;
    }

    private void enableTickButton() {
        // Repeated change events leave the button enabled, and nothing in this fragment disables
        // it again.
        if (!tickButton.isEnabled()) {
            tickButton.setEnabled(true);
        }
    }

    public void setFromLogin(boolean fromLogin, Callback loginCallback) {
        this.fromLogin = fromLogin;
        this.loginCallback = loginCallback;
    }

    public void setFromProfile(boolean fromProfile, ProfileCategoriesDialogFragment.Callback countCallback) {
        this.fromProfile = fromProfile;
        this.countCallback = countCallback;
    }

    public interface Callback {
        boolean onBackToLogin();
    }
}
