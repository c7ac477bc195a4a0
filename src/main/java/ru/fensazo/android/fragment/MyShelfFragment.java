/*
 * Shows a four-page shelf screen for history, favorites, bookmarks and downloads, as a ViewPager
 * driven by a horizontal strip of tab titles. ShelfContentPagerAdapter inflates each page, stores
 * its layout in a fragment field and starts that page's load. destroyItem nulls that field again,
 * so a layout field is null whenever its page is not instantiated. Tab clicks go through
 * TabsAdapter.onItemClick to selectTab, which moves the pager; swipes go through onPageSelected,
 * which updates the static selectedTab and then replays the click on the tab holder. Grid mode for
 * downloads is kept in shared preferences and restored when the view is created.
 */
package ru.fensazo.android.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.SelfVisibilityChecker;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.view.ArticlesAndIssuesLayout;
import ru.fensazo.android.view.BookmarksLayout;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.DownloadedListLayout;

public final class MyShelfFragment extends BaseFragment {

    /**
     * Tab indexes double as pager positions and as indexes into layoutIds, the tab titles and
     * messages, so all four lists must stay in this order.
     */
    public static final int HISTORY_TAB = 0;
    public static final int FAVORITE_TAB = 1;
    public static final int BOOKMARKS_TAB = 2;
    public static final int DOWNLOADS_TAB = 3;
    /**
     * Static, so the last selected tab is shared by every instance and outlives a recreated
     * fragment.
     */
    public static int selectedTab = HISTORY_TAB;
    /**
     * Per-page empty-state texts, indexed by pager position; must be filled before any page is
     * instantiated.
     */
    public String[] messages;
    @BindView(R.id.tabs_recycler_view) RecyclerView tabsRecyclerView;
    @BindView(R.id.content_view_pager) ViewPager contentViewPager;
    @BindView(R.id.content_frame_layout) FrameLayout contentLayout;
    @BindView(R.id.toolbar) Toolbar toolbar;
    /**
     * The method reference evaluates getAnalyticsStrategy() once, when the fragment is
     * constructed, not when loading finishes.
     */
    public final LoadHandler loadHandler = new LoadHandler(this, 4, getAnalyticsStrategy()::shelfLoaded);
    public AlertDialog deleteDialog;
    public ActionBar actionBar;

    public ArticlesAndIssuesLayout historyLayout;
    public ArticlesAndIssuesLayout favoritesLayout;
    public BookmarksLayout bookmarksLayout;
    public DownloadedListLayout downloadedLayout;

    public ShelfContentPagerAdapter contentPagerAdapter;
    public TabsAdapter tabsAdapter;
    public MenuItem gridModeItem;
    public ToolbarScrollListener toolbarScrollListener;
    public boolean gridMode = true;
    /**
     * Casts the finished view to SelfVisibilityChecker, so every layout given this callback must
     * implement that interface.
     */
    public LoadingInterface loadingCallback = MyShelfFragment::checkVisibilityOf;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_shelf;
    }

    @Override
    public void internetRefresh() {
        // Nothing to refresh before onViewCreated has built the adapter.
        if (contentPagerAdapter == null) {
            return;
        }
        // Because getItemPosition returns POSITION_NONE, this makes the pager destroy and
        // re-instantiate its pages, which resets their messages for the current connectivity and
        // reloads them.
        contentPagerAdapter.notifyDataSetChanged();
    }

    public final void showDeleteDialog(final IssueObject issue) {
        // Keeps a second tap from stacking another dialog on top of a visible one.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.deletion_alert_message))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(getString(R.string.delete), (dialog, which) -> deleteIssue(issue, dialog, which))
                .setNegativeButton(getString(R.string.cancel), MyShelfFragment::cancelDialog);
        deleteDialog = builder.create();
        deleteDialog.show();
    }

    /**
     * Removes the files first, then the list entry, then closes the dialog, and only then reports
     * the removal to analytics.
     */
    public final void deleteIssue(IssueObject issue, DialogInterface dialog, int which) {
        DownloadManager.deleteIssue(issue.id);
        downloadedLayout.removeIssue(issue);
        dialog.cancel();
        getAnalyticsStrategy().issueRemove(issue.id);
    }

    public static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.my_shelf, menu);
            gridModeItem = menu.findItem(R.id.grid_mode);
            // The grid toggle only applies to the downloads page, so it is hidden on every other
            // tab.
            gridModeItem.setVisible(selectedTab == DOWNLOADS_TAB);
            gridModeItem.setIcon(gridMode ? R.drawable.ic_grid_on : R.drawable.ic_grid);

            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable == null) {
                    continue;
                }
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other users of the same resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", (e.getMessage() == null) ? "no message" : e.getMessage());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog gets the first chance to handle the item; if it does, nothing else
        // runs.
        if (FensazoSearchDialog.onOptionsItemSelected(this, item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.grid_mode:
                downloadedLayout.switchMode();
                // The state is read back from the layout rather than negated locally, so the icon
                // and the saved flag follow what the layout actually shows.
                gridMode = downloadedLayout.isInGridMode();
                item.setIcon(gridMode ? R.drawable.ic_grid_on : R.drawable.ic_grid);
                Drawable drawable = item.getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
                }
                // Saved under the same key that onViewCreated reads, so the mode survives a new
                // fragment.
                SharedPreferencesAPI.saveBoolean("issuesGridMode", gridMode);
                return true;
            case android.R.id.home:
                ((MainActivity) getActivity()).toggleDrawer();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Connectivity.isConnected()) {
            // Reloads history, favorites and bookmarks; with true, the currently selected tab is
            // reloaded too.
            update(true);
        }
        if (tabsRecyclerView != null) {
            // Scrolling first makes the selected tab's holder get laid out; the zero-delay post
            // then runs after that layout, so findViewHolderForAdapterPosition can return it.
            tabsRecyclerView.scrollToPosition(selectedTab);
            tabsRecyclerView.postDelayed(this::scrollToSelectedTab, 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar must be installed before getSupportActionBar can return an action bar for
        // it.
        getBaseActivity().setSupportActionBar(toolbar);
        actionBar = getBaseActivity().getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final Drawable upArrow = getResources().getDrawable(R.drawable.ic_burger);
        upArrow.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);

        getBaseActivity().setToolbarTitle(R.string.my_shelf);
        // Restored before the adapter is attached, because instantiating the downloads page reads
        // gridMode.
        if (SharedPreferencesAPI.exist("issuesGridMode")) {
            gridMode = SharedPreferencesAPI.getBoolean("issuesGridMode");
        }
        final String[] tabTitles = getResources().getStringArray(R.array.my_shelf_tabs);
        // Loaded before setAdapter, since instantiateItem indexes messages by position.
        messages = getResources().getStringArray(R.array.my_shelf_messages);
        contentPagerAdapter = new ShelfContentPagerAdapter(getContext());
        tabsAdapter = new TabsAdapter();

        tabsAdapter.setItems(tabTitles);
        contentViewPager.setAdapter(contentPagerAdapter);
        contentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // selectTab sets selectedTab before moving the pager, so a move it started
                    // returns here; only a swipe gets past this check.
                    if (selectedTab == position) return;
                    selectedTab = position;
                    tabsRecyclerView.scrollToPosition(position);
                    // Posted for the same layout reason as in onResume; replaying the click marks
                    // the tab, centers it and runs selectTab, which finds the pager already on
                    // that page.
                    tabsRecyclerView.postDelayed(this::refreshSelectedTab, 0);
                    BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_myshelfscreen, tabTitles[position]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            private void refreshSelectedTab() {
                MyShelfFragment.this.tabsAdapter.onItemClick((TabHolder) tabsRecyclerView.findViewHolderForAdapterPosition(selectedTab));
            }
        });

        tabsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tabsRecyclerView.setAdapter(tabsAdapter);

        // selectTab calls resetScroll on this listener, so no tab may be selected before this line
        // has run.
        toolbarScrollListener = new ToolbarScrollListener((View) tabsRecyclerView.getParent());
    }

    public final void scrollToSelectedTab() {
        // findViewHolderForAdapterPosition returns null if the tab is not laid out; onItemClick
        // then does nothing.
        tabsAdapter.onItemClick((TabHolder) tabsRecyclerView.findViewHolderForAdapterPosition(selectedTab));
    }

    public final void checkBookmarksVisibility() {
        this.bookmarksLayout.checkVisibility();
    }

    public final void selectTab(int selected) {
        // Wraps the index into the four tabs; for example, 5 becomes 1, the favorites tab.
        selectedTab = selected % 4;
        // Skips setCurrentItem when the pager is already on this page, which is the case when the
        // call comes from a swipe.
        if (selectedTab != contentViewPager.getCurrentItem()) {
            contentViewPager.setCurrentItem(selectedTab, true);
        }
        if (gridModeItem != null) {
            gridModeItem.setVisible(selectedTab == DOWNLOADS_TAB);
        }

        toolbarScrollListener.resetScroll();
    }

    public final void loadBookmarksContent() {
        if (this.bookmarksLayout == null) return;
        try {
            loadHandler.loadingStarted();
            this.bookmarksLayout.setHostFragment(this);
            this.bookmarksLayout.setLoadCallback(this.loadingCallback);
            this.bookmarksLayout.update();
            // Checks visibility again after 100 ms, once the update started above has had time to
            // run.
            this.bookmarksLayout.postDelayed(this::checkBookmarksVisibility, 100);
        } catch (Exception e) {
            Log.d("Error", (e.getMessage() == null) ? "no message" : e.getMessage());
        }
    }

    public void update(boolean voluntaryRefresh) {
        // With voluntaryRefresh false the selected tab is left alone: for selectedTab 2
        // (bookmarks), history and favorites reload but bookmarks do not. Downloads is never
        // reloaded here, and any layout whose page is not instantiated is skipped.
        loadHandler.loadingStarted();
        if (voluntaryRefresh || selectedTab != HISTORY_TAB) {
            if (historyLayout != null) {
                historyLayout.clear();
                historyLayout.loadAsHistory(loadHandler);
            }
        }
        if (voluntaryRefresh || selectedTab != FAVORITE_TAB) {
            if (favoritesLayout != null) {
                favoritesLayout.clear();
                favoritesLayout.loadAsFavorites(loadHandler);
            }
        }
        if (voluntaryRefresh || selectedTab != BOOKMARKS_TAB) {
            if (bookmarksLayout != null) {
                bookmarksLayout.update();
            }
        }
    }

    public final void loadDownloadsContent() {
        loadHandler.loadingStarted();
        if (downloadedLayout != null) {
            // Toggles the freshly inflated layout once when the stored mode is not grid.
            if (!gridMode) {
                downloadedLayout.switchMode();
            }
            downloadedLayout.addCustomScrollListener(toolbarScrollListener);
            // Long presses on downloaded items open the delete confirmation for that issue.
            downloadedLayout.setItemDeletionListener(this::showDeleteDialog);
        }
        if (favoritesLayout != null) {
            favoritesLayout.checkVisibility();
        }
    }

    public final void loadFavoritesContent() {
        loadHandler.loadingStarted();
        // loadingStarted has already been called here, even when the page is missing.
        if (this.favoritesLayout == null) return;

        this.favoritesLayout.setLoadCallback(this.loadingCallback);
        this.favoritesLayout.clear();
        this.favoritesLayout.loadAsFavorites(loadHandler);
        this.favoritesLayout.checkVisibility();
    }

    public final void loadHistoryContent() {
        loadHandler.loadingStarted();
        // No null check: this only runs from instantiateItem, right after historyLayout has been
        // assigned.
        this.historyLayout.setLoadCallback(this.loadingCallback);
        this.historyLayout.clear();
        this.historyLayout.loadAsHistory(loadHandler);
        this.historyLayout.checkVisibility();
    }

    private static void checkVisibilityOf(View view) {
        ((SelfVisibilityChecker) view).checkVisibility();
    }

    public void setSelectedTab(int selectTab) {
        MyShelfFragment.selectedTab = selectTab;
    }

    /**
     * The adapter's TabItems carry the selected flag that holders read when they are bound.
     */
    public class TabsAdapter extends ClickableRecyclerAdapter<TabHolder> {
        public List<TabItem> items;

        private TabsAdapter() {
        }

        @Override
        public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_category, parent, false);
            return new TabHolder(view);
        }

        @Override
        public void onItemClick(TabHolder holder) {
            // Holders looked up by position can be null when the tab is off screen or not yet laid
            // out.
            if (holder == null) return;

            // Moves the pager only when this tab was not already selected.
            if (!holder.item.selected) selectTab(holder.getAdapterPosition());
            // Clears every flag and rebinds each row, so the old tab loses its active color.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = false;
                notifyItemChanged(i);
            }
            // TabItem does not override equals, so this checks that the holder's item is the very
            // object in the current list.
            if (this.items.indexOf(holder.item) != -1) {
                // Sets the flag before the queued rebinds run, so they draw this row as active.
                holder.select();
                final int centerInRecycler = MyShelfFragment.this.tabsRecyclerView.getWidth() / 2;
                int centerOfHolder = holder.itemView.getLeft() + (holder.itemView.getWidth() / 2);
                // Offset between the tab's center and the strip's center; for a 1000 px strip and
                // a tab at left 700 px with width 200 px, this gives 800 - 500 = 300 px, scrolling
                // right.
                final int distanceForSmoothScroll = centerOfHolder - centerInRecycler;
                MyShelfFragment.this.tabsRecyclerView.smoothScrollBy(distanceForSmoothScroll, 0);
            }
        }

        @Override
        public boolean onLongItemClick(TabHolder holder) {
            onItemClick(holder);
            return false;
        }

        @Override
        public void onBindViewHolder(TabHolder holder, int position) {
            // With exactly four titles this leaves position unchanged.
            position = position % 4;
            holder.bind(items.get(position), this);
        }

        public void setItems(String[] tabTitles) {
            items = new ArrayList<>();
            for (String title : tabTitles) {
                items.add(new TabItem(title));
            }
            // Requires at least one title, or get(0) throws; the first tab is always marked here,
            // whatever selectedTab holds, and onResume later moves the mark.
            items.get(HISTORY_TAB).selected = true;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public class ShelfContentPagerAdapter extends PagerAdapter {
        public List<Integer> layoutIds;
        public List<View> pageViews;
        public LayoutInflater inflater;
        public Context context;

        public ShelfContentPagerAdapter(Context context) {
            // The order must match the tab constants, because instantiateItem inflates
            // layoutIds.get(position) and switches on the same position.
            layoutIds = new ArrayList<>(
                    Arrays.asList(
                            R.layout.shelf_history_layout,
                            R.layout.shelf_favourites_layout,
                            R.layout.shelf_bookmark_layout,
                            R.layout.shelf_downloaded_layout));
            this.context = context;
            pageViews = new ArrayList<>(layoutIds.size());
            for (int i = 0; i < layoutIds.size(); i++) {
                pageViews.add(null);
            }
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return layoutIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page layout must contain my_shelf_message and page_layout, and page_layout
            // must cast to the field type for its position.
            View newPage = inflater.inflate(layoutIds.get(position), container, false);
            CustomTextView tw = ButterKnife.findById(newPage, R.id.my_shelf_message);
            // The text reflects connectivity at inflation time; internetRefresh re-inflates the
            // pages to update it.
            tw.setText(Connectivity.isConnected() ? messages[position] : getResources().getString(R.string.no_connection));
            switch (position) {
                case MyShelfFragment.DOWNLOADS_TAB:
                    downloadedLayout = ButterKnife.findById(newPage, R.id.page_layout);
                    loadDownloadsContent();
                    break;
                case MyShelfFragment.BOOKMARKS_TAB:
                    bookmarksLayout = ButterKnife.findById(newPage, R.id.page_layout);
                    loadBookmarksContent();
                    break;
                case MyShelfFragment.HISTORY_TAB:
                    historyLayout = ButterKnife.findById(newPage, R.id.page_layout);
                    loadHistoryContent();
                    break;
                case MyShelfFragment.FAVORITE_TAB:
                    favoritesLayout = ButterKnife.findById(newPage, R.id.page_layout);
                    loadFavoritesContent();
                    break;
            }
            // The page view itself serves as the key object, which isViewFromObject compares by
            // identity.
            container.addView(newPage);
            return newPage;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View oldPage = (View) object;
            // Nulling the field lets the null checks elsewhere skip a page that is no longer
            // shown.
            switch (position) {
                case DOWNLOADS_TAB:
                    downloadedLayout = null;
                    break;
                case BOOKMARKS_TAB:
                    bookmarksLayout = null;
                    break;
                case HISTORY_TAB:
                    historyLayout = null;
                    break;
                case FAVORITE_TAB:
                    favoritesLayout = null;
                    break;
            }
            container.removeView(oldPage);
        }
        @Override
        public int getItemPosition(Object object) {
            // Reports every page as gone, so each notifyDataSetChanged rebuilds all instantiated
            // pages.
            return POSITION_NONE;
        }
    }

    public class TabHolder extends RecyclerView.ViewHolder {
        public TabItem item;
        public CustomTextView textView;
        public ClickableRecyclerAdapter adapter;

        public TabHolder(View itemView) {
            super(itemView);
            textView = (CustomTextView) itemView.findViewById(R.id.category_text_view);
            // The listener is set once here, but the adapter it calls is only assigned in bind.
            itemView.setOnClickListener(this::onViewClick);
        }

        private void onViewClick(View view) {
            adapter.onItemClick(TabHolder.this);
        }

        public void bind(TabItem item, ClickableRecyclerAdapter adapter) {
            this.item = item;
            this.adapter = adapter;
            textView.setText(this.item.title);
            // Applies the color from the shared flag, so a rebind after onItemClick shows the
            // current selection.
            if (this.item.selected) select(); else deselect();
        }

        public void deselect() {
            // The flag is set before the color call, so it stays updated even if resolving the
            // color throws and is caught.
            this.item.selected = false;
            try {
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void select() {
            this.item.selected = true;
            try {
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_active));
            } catch (Exception e) {
                Log.d("Error", (e.getMessage() == null) ? "no message" : e.getMessage());
            }
        }
    }

    public class TabItem {
        public String title;
        /**
         * The same object is read by the adapter and by whichever holder is bound to it, so
         * changing the flag in one is seen by the other.
         */
        public boolean selected = false;

        public TabItem(String title) {
            this.title = title;
        }
    }

    /**
     * Implemented by loadingCallback, which is passed to the page layouts through setLoadCallback.
     */
    public interface LoadingInterface {
        void finishedLoading(View loadingView);
    }
}
