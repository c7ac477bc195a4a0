/*
 * Startup screen that loads categories and, when a token exists, refreshes the user info, then
 * opens MainActivity or LoginActivity. runnableCode reposts itself on the fragment's view every
 * 200 ms and reads two flags that the asynchronous callbacks set. Once categories are loaded it
 * opens MainActivity if the user info has also loaded. If there is no token, it either fetches
 * categories by language or goes to login. When offline it may open MainActivity without internet
 * and opens the no-connection dialog. Load errors stop the polling and call errorLogout, which
 * wipes preferences except two flags and the token.
 */
package ru.fensazo.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.fcm.FCMAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;

public class PreloadFragment extends BaseFragment {

    /**
     * Set by loadCategories, at once on a cache hit or later when the refresh succeeds, and read
     * on each poll.
     */
    protected boolean isCategoriesLoaded = false;

    /**
     * Set only when refreshUserInfo succeeds; without a token it stays false.
     */
    protected boolean isTokenLoaded = false;

    // Polls every 200 ms until the required data is loaded, then moves on
    @NonNull
    protected Runnable runnableCode = new Runnable() {

        @Override
        public void run() {
            // The token is re-read on every tick, so a token that appears or disappears while
            // loading is noticed.
            FensazoTokenObject token = FensazoTokenObject.getInstance();

            final View view = getView();

            // When the view is gone the runnable only logs and does not repost, which ends the
            // polling.
            if (view != null) {

                // Offline, a saved token opens MainActivity with withInternet false. The dialog is
                // opened in either case, and returning without reposting stops the polling.
                if (Connectivity.isConnected() == false) {
                    if (token != null) {
                        FensazoProfileObject.skipAuth = false;
                        startMainActivity(false);
                    }

                    IssueFragment.openNoConnectionDialogLogin(getActivity());

                    return;
                }

                if (isCategoriesLoaded) {
                    // With categories loaded and no token, a single delayed call to
                    // loadCategoriesOrLogin replaces the poll. The runnable is not reposted, so
                    // this branch runs once.
                    if (token == null) {
                        view.postDelayed(() -> loadCategoriesOrLogin(), 200);
                        return;
                    }
                    if (isTokenLoaded) {
                        startMainActivity(true);
                        return;
                    }
                }
                // Reached while categories are loading, or while a token exists but its user info
                // has not loaded yet.
                view.postDelayed(runnableCode, 200);
            } else {
                Debug.error("View is null");
            }
        }

        private void loadCategoriesOrLogin() {
            // Only when the FIRST_ENTER preference is true are categories fetched and a profile
            // saved; otherwise the user is sent to login.
            if (SharedPreferencesAPI.getBoolean("FIRST_ENTER")) {
                // The language is cut to its first two letters and lowercased, so "ru" stays "ru"
                // and a three-letter code such as "fil" becomes "fi".
                enqueue(FensazoApi.getApi().categoriesList(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase()), new FragmentResponseCallback<CategoriesResponse>(PreloadFragment.this) {

                    @Override
                    public void onSuccess(CategoriesResponse response) {

                        CategoriesResponse.save(response);
                        FensazoProfileObject.save(true);
                        AndroidUtils.onLogin();

                        startMainActivity(true);
                    }

                    @Override
                    public void onError(int code, String message) {

                        hideProgress();
                        // On failure the server message is toasted, login opens and this activity
                        // is closed.
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                    }
                });
            } else {
                try {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } catch (Exception e) {
                    // The exception is logged, with "no message" when it has none, and the user
                    // stays on this screen.
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Removes only pending posts of runnableCode; the lambda posted for loadCategoriesOrLogin is
     * not removed.
     */
    public void cancelCallback() {

        final View view = getView();

        if (view != null)
            view.removeCallbacks(runnableCode);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Debug.info("Loading...");

        // Push registration, the skipAuth reset and the analytics screen happen only with a token
        // and a connection.
        if (FensazoTokenObject.getInstance() != null && Connectivity.isConnected()) {
            FCMAPI.register();
            FensazoProfileObject.skipAuth = false;
            BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_splashscreen);
        }

        // Posting rather than calling run lets the first check happen after the view is attached.
        // The loads below run meanwhile.
        view.post(runnableCode);

        // Network loads start only when connected; the offline case is handled by the runnable.
        if (Connectivity.isConnected()) {
            loadConnectedInfo();
        }
    }

    public void loadConnectedInfo() {
        loadSubscriptionInfo();
    }

    public void loadSubscriptionInfo() {
        FensazoTokenObject token = FensazoTokenObject.getInstance();

        // Categories always load, but the user-info refresh needs a token, so without one
        // isTokenLoaded never becomes true.
        loadCategories();

        if (token == null) return;

        LoginFragment.refreshUserInfo(this, new DownloadManager.Callback() {
            @Override
            public void onSuccess(Object data) {
                isTokenLoaded = true;
            }

            @Override
            public void onError(Throwable error) {
                // Polling is cancelled before logging out, so a later tick cannot open
                // MainActivity.
                cancelCallback();
                errorLogout();
            }
        });
    }

    public void errorLogout() {
        try {
            // A NullPointerException thrown by saving a null profile is printed and ignored, so
            // the rest of the logout still runs.
            FensazoProfileObject.save(null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        SubscriptionInfoResponse.save(null);
        // The token and both flags are read before clear() wipes preferences and are then written
        // back, so they survive the logout. This method opens login but does not finish the
        // activity.
        final FensazoTokenObject token = FensazoTokenObject.getInstance();
        final boolean firstEnter = SharedPreferencesAPI.getBoolean("FIRST_ENTER");
        final boolean tutorialShown = SharedPreferencesAPI.getBoolean("tutorialShown");
        SharedPreferencesAPI.clear();
        SharedPreferencesAPI.saveBoolean("FIRST_ENTER", firstEnter);
        SharedPreferencesAPI.saveBoolean("tutorialShown", tutorialShown);
        if (token != null) {
            token.save();
        }
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_preload;
    }

    public void loadCategories() {

        // On a cache hit the cached categories count as loaded at once, and the refresh runs in
        // the background with its result ignored. Without a cache the flag waits for the refresh.
        if (CategoryObject.initFromCache()) {
            CategoryObject.refreshAll(PreloadFragment.this, new DownloadManager.Callback<Void>() {
                @Override
                public void onSuccess(Void response) {

                }

                @Override
                public void onError(Throwable error) {

                }
            });

            isCategoriesLoaded = true;

            return;
        }

        CategoryObject.refreshAll(PreloadFragment.this, new DownloadManager.Callback<Void>() {
            @Override
            public void onSuccess(Void response) {
                isCategoriesLoaded = true;
            }

            @Override
            public void onError(Throwable error) {

                // A failed first load cancels polling, toasts the error, logs out and closes the
                // activity.
                cancelCallback();

                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                errorLogout();
                getActivity().finish();
            }
        });
    }

    public void startMainActivity(boolean withInternet) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP with NEW_TASK starts MainActivity as the top of its task, and this activity is
        // finished afterwards.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("withInternet", withInternet);

        if (getArguments() != null) {
            // Push-related arguments are copied as extras only when the fragment has arguments;
            // missing keys become null extras.
            intent.putExtra("fromPush", getArguments().getString("fromPush"));
            intent.putExtra("pushId", getArguments().getString("pushId"));
            intent.putExtra("fromPush", getArguments().getString("fromPush"));
            intent.putExtra("pushIssueId", getArguments().getString("pushIssueId"));

            intent.putExtra("pushArticleId", getArguments().getString("pushArticleId"));

            intent.putExtra("url", getArguments().getString("url"));

            intent.putExtra("title", getArguments().getString("title"));
            intent.putExtra("body", getArguments().getString("body"));
        }
        getActivity().startActivity(intent);
        getActivity().finish();
    }

}
