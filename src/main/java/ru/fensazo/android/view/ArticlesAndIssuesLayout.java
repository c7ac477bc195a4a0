/*
 * Stacks an articles pager above an issues list inside a bottom-padded scroll view, and decides
 * whether the whole block is shown from how each section's load ended. Each section reports
 * through a LoadedCallback. By default that callback records a per-section state (0 before any
 * report, 1 on success, 2 on failure) and then re-runs checkVisibility. The LoadHandler overloads
 * also notify the handler once per section, so one full load produces two loadingFinished calls.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.SelfVisibilityChecker;

public final class ArticlesAndIssuesLayout extends LinearLayout implements SelfVisibilityChecker {

    public interface LoadedCallback {
        void onLoaded(boolean success);
    }

    public IssuesListLayout issuesListLayout;
    public ArticlesPagerLayout articlesPagerLayout;
    public MyShelfFragment.LoadingInterface loadCallback;

    public int articlesState;
    public int issuesState;

    /**
     * Default section callbacks; they are public and reassignable, and the handle methods below
     * skip them when null.
     */
    public LoadedCallback issuesCallback = this::onIssuesLoaded;
    public LoadedCallback articlesCallback = this::onArticlesLoaded;

    /**
     * Like the other constructors, this one calls buildViews, so the section fields are set.
     */
    public ArticlesAndIssuesLayout(Context context) {
        super(context);
        buildViews();
    }

    public ArticlesAndIssuesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildViews();
    }

    public ArticlesAndIssuesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildViews();
    }

    @TargetApi(21)
    public ArticlesAndIssuesLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        buildViews();
    }

    @Override
    public void checkVisibility() {
        checkVisibility(true);
    }

    /**
     * Builds the hierarchy once per instance: this view holds only the scroll view, whose single
     * child is a vertical container with the pager on top and the issues list below.
     */
    private void buildViews() {
        setOrientation(VERTICAL);

        issuesListLayout = new IssuesListLayout(getContext());
        articlesPagerLayout = new ArticlesPagerLayout(getContext());

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setVerticalScrollBarEnabled(false);
        // With clipping off, the 10 dp bottom padding set below adds space after the last child
        // that scrolls with the content instead of cutting it off.
        scrollView.setClipToPadding(false);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(VERTICAL);

        linearLayout.addView(articlesPagerLayout);
        linearLayout.addView(issuesListLayout);

        scrollView.addView(linearLayout);
        scrollView.setPadding(0, 0, 0, AndroidUtils.dpToPx(10));

        addView(scrollView);
    }

    /**
     * Only the issues section is cleared; the articles pager and both state fields keep their
     * values, so a later check still sees the old results.
     */
    public void clear() {
        issuesListLayout.clear();
    }

    /**
     * These overloads pass the default section callbacks straight to the loaders, with no
     * connectivity check and no LoadHandler.
     */
    public void loadAsFavorites() {
        issuesListLayout.loadFavouriteIssues(issuesCallback);
        articlesPagerLayout.loadFavorites(articlesCallback);
    }

    public void loadAsHistory() {
        issuesListLayout.loadHistoryIssues(issuesCallback);
        articlesPagerLayout.loadHistory(articlesCallback);
    }

    public void loadAsFavorites(LoadHandler loadHandler) {
        // Offline, no request is made and the states are set without calling checkVisibility, so
        // visibility only changes on a later check.
        if (Connectivity.isConnected()) {
            issuesListLayout.loadFavouriteIssues((success) -> handleFavoriteIssuesLoaded(loadHandler, success));
            articlesPagerLayout.loadFavorites((success) -> handleFavoriteArticlesLoaded(loadHandler, success));
        } else {
            // Offline: mark both sections as state 1
            issuesState = 1;
            articlesState = 1;
        }
    }

    public void loadAsHistory(LoadHandler loadHandler) {
        if (Connectivity.isConnected()) {
            issuesListLayout.loadHistoryIssues((success) -> handleHistoryIssuesLoaded(loadHandler, success));
            articlesPagerLayout.loadHistory((success) -> handleHistoryArticlesLoaded(loadHandler, success));
        } else {
            // Offline: mark both sections as state 1
            issuesState = 1;
            articlesState = 1;
        }
    }

    /**
     * Forwards the result to the current section callback, then reports completion;
     * loadingFinished runs even when the callback was set to null.
     */
    public final void handleFavoriteIssuesLoaded(LoadHandler loadHandler, boolean success) {
        if (issuesCallback != null) {
            issuesCallback.onLoaded(success);
        }
        loadHandler.loadingFinished();
    }

    public final void handleFavoriteArticlesLoaded(LoadHandler loadHandler, boolean success) {
        if (articlesCallback != null) {
            articlesCallback.onLoaded(success);
        }
        loadHandler.loadingFinished();
    }

    public final void handleHistoryIssuesLoaded(LoadHandler loadHandler, boolean success) {
        if (issuesCallback != null) {
            issuesCallback.onLoaded(success);
        }
        loadHandler.loadingFinished();
    }

    public final void handleHistoryArticlesLoaded(LoadHandler loadHandler, boolean success) {
        if (articlesCallback != null) {
            articlesCallback.onLoaded(success);
        }
        loadHandler.loadingFinished();
    }

    public final void onIssuesLoaded(boolean success) {
        // For example, success=false gives state 2, so the check below goes through loadCallback
        // rather than showing the layout directly.
        issuesState = success ? 1 : 2;
        checkVisibility(false);
    }

    public final void onArticlesLoaded(boolean success) {
        articlesState = success ? 1 : 2;
        checkVisibility(false);
    }

    /**
     * instant=true sets VISIBLE itself, while load results pass false and leave it to
     * loadCallback, which is used without a null check and so must be set by then. States 1 and 0,
     * or 0 and 0, change nothing.
     */
    public void checkVisibility(boolean instant) {
        if (articlesState == 1 && issuesState == 1) {
            // Both sections reported state 1: hide the layout
            setVisibility(GONE);
        }

        // If either section reported state 2, show the layout or notify the load callback
        if (articlesState == 2 || issuesState == 2) {
            if (instant) {
                setVisibility(VISIBLE);
            } else {
                loadCallback.finishedLoading(this);
            }
        }
    }

    public void setLoadCallback(MyShelfFragment.LoadingInterface loadCallback) {
        this.loadCallback = loadCallback;
    }
}
