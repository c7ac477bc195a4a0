/*
 * Issues list that wraps its recycler view in a pull-to-refresh container. init moves the recycler
 * view from this layout into the refresh view, a pull reloads the current category, and each
 * finished load hides the spinner through loadingFinishedCallbacks. Whether pulling is allowed
 * follows grid mode, read from preferences at init and updated on each mode switch.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.util.AndroidUtils;

public final class SwipeRefreshIssuesList extends IssuesListLayout {
    public SwipeRefreshIssuesList(Context context) {
        super(context);
    }

    public SwipeRefreshIssuesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeRefreshIssuesList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void reloadCurrentCategory() {
        loadCategoryIssues(currentCategory);
    }

    // hide pull-to-refresh "circle"
    public final void hideRefreshIndicator() { swipeRefresh.setRefreshing(false); }


    public CustomSwipeToRefresh swipeRefresh;

    @Override
    public void init(TypedArray attrs) {
        super.init(attrs);

        // The recycler view is detached first because Android refuses to add a view that already
        // has a parent.
        removeView(issuesRecyclerView);

        swipeRefresh = new CustomSwipeToRefresh(getContext());
        swipeRefresh.setAllowRefresh(SharedPreferencesAPI.getBoolean("issuesGridMode"));
        swipeRefresh.addView(issuesRecyclerView);
        swipeRefresh.setOnRefreshListener(this::reloadCurrentCategory);
        this.loadingFinishedCallbacks.add(this::hideRefreshIndicator);

        // The spinner appears one action bar height down and settles at two, for example 56px and
        // 112px for a 56px bar.
        swipeRefresh.setProgressViewOffset(false, AndroidUtils.getActionBarHeight(),
                AndroidUtils.getActionBarHeight() * 2);
        addView(swipeRefresh);
    }

    public void scrollToBound(boolean toEnd) {
        // Does nothing when the list is empty; with 12 items, toEnd scrolls to position 11.
        if (issuesRecyclerView != null && itemsCount() > 0) {
            if (toEnd) {
                issuesRecyclerView.scrollToPosition(itemsCount() - 1);
            } else {
                issuesRecyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void switchMode() {
        super.switchMode();
        // The parent's switchMode runs first, so isInGridMode already reports the new mode.
        swipeRefresh.setAllowRefresh(isInGridMode());
    }
}
