/*
 * Builds the app's main screen: it sets up the toolbar with a drawer button, then fills an
 * articles pager, up to five issue lists and two promo blocks. Each section reports completion to
 * the shared loadHandler. Pull-to-refresh and internetRefresh reload everything with clearing,
 * while the first load after view creation keeps existing content. Tapping a section title opens a
 * full list, either the articles screen or an issues screen filtered by category. A push launch
 * can show a one-time alert.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Locale;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.ApiPromoResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.view.ArticlesPagerLayout;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.PromoView;

public final class MainFragment extends BaseFragment {

    public static String EXPIRE_MESSAGE_SHOW = "expired_msg_show";
    /**
     * The method reference evaluates getAnalyticsStrategy() once, when the fragment is
     * constructed. loadContent calls loadingStarted once, then up to eight loadingFinished calls
     * follow: six from onContentLoaded (five when the free section is hidden) and one from each
     * promo success.
     */
    public final LoadHandler loadHandler = new LoadHandler(this, 6, getAnalyticsStrategy()::mainScreenLoaded);


    public static boolean alreadyshowExpireMessage;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    public static LoadHandler getLoadHandler(MainFragment fragment) {
        return fragment.loadHandler;
    }

    /**
     * When offline no load starts that would stop the spinner, so it is stopped here before the
     * no-connection dialog opens.
     */
    private void onRefreshRequested() {
        if (Connectivity.isConnected()) {
            loadContent(getView(), true);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            IssueFragment.openNoConnectionDialog(this);
        }
    }

    public final void openArticles(View view) {
        AndroidUtils.openFragment(getActivity(), new ArticlesFragment());
    }

    @Override
    public void internetRefresh() {
        loadContent(getView(), true);
    }

    /**
     * Each title handler opens IssuesFragment with a negative category id passed as a string:
     * popular -1, free -2, recommended -3, newest -4, editor selection -5.
     */
    public final void openPopularIssues(View view) {
        AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", String.valueOf(-1));
    }

    public final void openRecommendedIssues(View view) {
        AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", String.valueOf(-3));
    }

    public final void openFreeIssues(View view) {
        AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", String.valueOf(-2));
    }

    public final void openNewestIssues(View view) {
        AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", String.valueOf(-4));
    }

    public final void openEditorSelectionIssues(View view) {
        AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", String.valueOf(-5));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.main_fragment, menu);

            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    // mutate gives this icon its own drawable state, so the tint does not spread
                    // to other users of the same drawable resource.
                    drawable.mutate();
                    drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
                }
            }
            super.onCreateOptionsMenu(menu, inflater);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog gets the first chance at every item. A home press toggles the drawer
        // but still falls through to the superclass result.
        if (FensazoSearchDialog.onOptionsItemSelected(this, item)) {
            return true;
        } else {
            final int id = item.getItemId();

            if (id == android.R.id.home) {
                ((MainActivity) getActivity()).toggleDrawer();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty message reflects connectivity at creation time. loadContent only hides it
        // again, once the device is online.
        view.findViewById(R.id.empty_message_layout).setVisibility(Connectivity.isConnected() ? View.GONE : View.VISIBLE);
        BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_mainscreen);
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);

        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();

        // The up button shows the burger icon tinted white. Its clicks arrive as
        // android.R.id.home, which onOptionsItemSelected turns into a drawer toggle.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_burger);

        drawable.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(drawable);
        getBaseActivity().setToolbarTitle("");

        swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);

        // The first load does not clear the lists. Only refreshes pass true.
        loadContent(view, false);

        if (getArguments() != null && getArguments().containsKey("fromPush")) {

            String push = getArguments().getString("fromPush");
            String title = getArguments().getString("title");
            String message = getArguments().getString("body");
            // The arguments outlive this view, so the alert would come back with each new one.
            getArguments().remove("fromPush");

            // The alert appears only when the push value contains "popup". Title and body can be
            // null if the arguments lack them.
            if (push != null && push.contains("popup"))
                AndroidUtils.showAlertDialog(getContext(), title, message);
        }
        SharedPreferencesAPI.getBoolean(EXPIRE_MESSAGE_SHOW);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

    }

    /**
     * Load main page content
     *
     * @param clearContent
     *            if <code>true</code> existing content will be cleared
     */
    public final void loadContent(View v, boolean clearContent) {
        // getView() is null before the view exists or after it is destroyed, for example when
        // internetRefresh runs then, so nothing is loaded.
        if (v == null) {
            return;
        }

        if (Connectivity.isConnected() && v.findViewById(R.id.empty_message_layout) != null) {
            v.findViewById(R.id.empty_message_layout).setVisibility(View.GONE);
        }

        // Started once for the whole screen, before any section begins loading, so every callback
        // below is counted against this single start.
        loadHandler.loadingStarted();

        ArticlesPagerLayout articlesPagerLayout = ButterKnife
            .findById(v, R.id.articles_layout);
        articlesPagerLayout.loadArticles(this::onContentLoaded);
        articlesPagerLayout.setOnTitleClickListener(this::openArticles);
        final IssuesListLayout recommendedIssuesLayout = ButterKnife.findById(v, R.id.recommended_issues_layout);
        final IssuesListLayout freeIssuesLayout = ButterKnife.findById(v, R.id.free_issues_layout);
        final IssuesListLayout popularIssuesLayout = ButterKnife.findById(v, R.id.most_read_issues_layout);
        final IssuesListLayout newIssuesLayout = ButterKnife.findById(v, R.id.most_new_issues_layout);
        final IssuesListLayout editorLayout = ButterKnife.findById(v, R.id.editor_selection_issues_layout);

        // Clearing happens only before the loads are started again, so a refresh replaces the
        // lists instead of adding to them.
        if (clearContent) {
            recommendedIssuesLayout.clear();
            freeIssuesLayout.clear();
            popularIssuesLayout.clear();
            newIssuesLayout.clear();
            editorLayout.clear();
        }

        popularIssuesLayout.loadPopularIssues(this::onContentLoaded);
        popularIssuesLayout.setOnTitleClickListener(this::openPopularIssues);
        recommendedIssuesLayout.loadRecommendedIssues(this::onContentLoaded, null, true, false);
        recommendedIssuesLayout.setOnTitleClickListener(this::openRecommendedIssues);

        // The free section appears when auth was skipped or no subscription is active. Otherwise
        // it stays hidden and is never loaded, so it sends no completion callback.
        if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) {
            freeIssuesLayout.setVisibility(View.VISIBLE);
            freeIssuesLayout.loadFreeIssues(this::onContentLoaded);
            freeIssuesLayout.setOnTitleClickListener(this::openFreeIssues);
        } else {

            freeIssuesLayout.setVisibility(View.GONE);
        }
        newIssuesLayout.loadNewest(this::onContentLoaded, true);
        newIssuesLayout.setOnTitleClickListener(this::openNewestIssues);
        editorLayout.loadEditorSelection(this::onContentLoaded, true);
        editorLayout.setOnTitleClickListener(this::openEditorSelectionIssues);

        ((PromoView) v.findViewById(R.id.promo1_layout)).setProgress(true);
        ((PromoView) v.findViewById(R.id.promo2_layout)).setProgress(true);

        // The top promo request asks for both the generic and the Android placement, using the
        // first two letters of the device language. Only success reports to loadHandler; an error
        // hides the block and passes the error to the base callback.
        enqueue(FensazoApi.getApi().getPromos(Locale.getDefault().getLanguage().substring(0, 2), null, "app_top,app_top_android",
                FensazoTokenObject.getCurToken()), new FragmentResponseCallback<ApiPromoResponse>(this) {
            @Override
            public void onSuccess(ApiPromoResponse result) {
                v.findViewById(R.id.promo1_layout).setVisibility(View.VISIBLE);
                ((PromoView) v.findViewById(R.id.promo1_layout)).setPromos(result.items);
                MainFragment.getLoadHandler(MainFragment.this).loadingFinished();
            }

            @Override
            public void onError(int code, String message) {
                v.findViewById(R.id.promo1_layout).setVisibility(View.GONE);
                super.onError(code, message);
            }
        });

        // Same flow as the top promo, but for the middle placements and the second promo view.
        enqueue(FensazoApi.getApi().getPromos(Locale.getDefault().getLanguage().substring(0, 2), null, "app_middle,app_middle_android",
                FensazoTokenObject.getCurToken()), new FragmentResponseCallback<ApiPromoResponse>(this) {
            @Override
            public void onSuccess(ApiPromoResponse result) {
                v.findViewById(R.id.promo2_layout).setVisibility(View.VISIBLE);
                ((PromoView) v.findViewById(R.id.promo2_layout)).setPromos(result.items);
                MainFragment.getLoadHandler(MainFragment.this).loadingFinished();
            }

            @Override
            public void onError(int code, String message) {
                v.findViewById(R.id.promo2_layout).setVisibility(View.GONE);
                super.onError(code, message);
            }
        });

        // The spinner stops as soon as the requests are queued, not when they complete. The null
        // check covers a call made before the binding has set the field.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Callback for layout content load request
     */
    public void onContentLoaded(boolean successfully) {
        // The success flag is ignored. A failed section counts as finished just like a successful
        // one, so the handler's count still advances.
        loadHandler.loadingFinished();
    }

    @Override
    public int getFragmentLayout() {
        // The layout must contain every id looked up in onViewCreated and loadContent, including
        // the promo, issue-list, articles and empty-message views.
        return R.layout.fragment_main;
    }
}
