/*
 * Shows a titled, horizontally paged strip of articles that loads one list from the Fensazo API
 * and advances itself every five seconds. Each load method stores a LoadedCallback and enqueues a
 * request whose result goes to the shared responseCallback. That callback builds an
 * ArticlesAdapter over the returned items, installs it in the pager and reports whether the list
 * came back empty. Auto-advance runs through the Handler with this view as its Runnable: it starts
 * on attach, stops on detach or when a drag begins, and restarts once the pager is idle. The inner
 * adapter binds each page and turns favorite toggles and taps into API calls that open the reader,
 * an issue screen, or a login, subscription or no-connection dialog, depending on the profile and
 * connectivity.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;

/**
 * Vertical container with the title above the pager. As OnPageChangeListener it pauses
 * auto-advance and the enclosing SwipeRefreshLayout during drags, and as Runnable it is the
 * auto-advance step.
 */
public final class ArticlesPagerLayout extends LinearLayout implements ViewPager.OnPageChangeListener, Runnable {

    public SmartViewPager pager;
    public CustomTextView titleView;
    public ArticlesAdapter adapter;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the view, and run executes on that thread.
     */
    public Handler handler = new Handler();
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Holds the last successful response. bind reads issues and magazines from it, so it must be
     * set before the adapter shows any page; onSuccess assigns it before creating the adapter.
     */
    public ArticlesResponse response;

    public ArticlesAndIssuesLayout.LoadedCallback loadedCallback;
    public boolean autoScrollEnabled = true;

    /**
     * Number of loaded articles. Zero hides the whole layout, and onFavoriteChanged lowers it when
     * an item is removed in favorites mode.
     */
    public int itemCount = 0;
    public int totalCount;
    public int pageIndex = 0;
    /**
     * When true, unchecking an article's favorite box removes it from the shown list right away.
     * Only the loadFavorites overloads set it.
     */
    public boolean favoritesMode = false;

    /**
     * Every load method shares this callback, so the most recently delivered response replaces the
     * adapter, whichever request it came from.
     */
    public ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onSuccess(FensazoResponse fensazoResponse) {
            ArticlesResponse articlesResponse = (ArticlesResponse) fensazoResponse;
            response = articlesResponse;
            // filterArticlesByUserStatus returns its argument, so the adapter holds the same list
            // object as response.items, and removals through the adapter change the response's
            // list too.
            adapter = new ArticlesAdapter(filterArticlesByUserStatus(response.items));
            pager.setAdapter(adapter);
            itemCount = response.items.size();
            totalCount = response.count;
            // An empty result hides the view rather than showing a blank pager.
            setVisibility(itemCount == 0 ? GONE : VISIBLE);

            if (ArticlesPagerLayout.this.loadedCallback != null) {
                ArticlesPagerLayout.this.loadedCallback.onLoaded(itemCount == 0);
            }

            // A position below 100 counts as still near the start, so the pager jumps to 100 times
            // the article count; for example, 4 articles put it at 400, a multiple of the count. A
            // pager already past 99 keeps its place after a reload.
            if (pager.getCurrentItem() < 100 && itemCount > 0) {
                pager.setCurrentItem(100 * adapter.getActualCount(), true);
            }
        }

        @Override
        public void onError(int httpCode, String errorMessage) {
            // A failed request keeps the view shown when articles are already loaded and hides it
            // when none are. loadedCallback is not called on error.
            setVisibility(itemCount == 0 ? GONE : VISIBLE);
        }
    };

    public ArticlesPagerLayout(Context context) {
        super(context);
        initViews();
    }

    public ArticlesPagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ArticlesPagerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Builds the title and pager in code. All three constructors call it, so the children exist
     * before any load method or setOnTitleClickListener is used.
     */
    public final void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        titleView = new CustomTextView(getContext());
        titleView.setTextColor(0xff000000);
        titleView.setText(getResources().getString(R.string.articles));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.titles_text_size));
        int menuPadding = getResources().getDimensionPixelOffset(R.dimen.titles_padding);
        int menuMargin = getResources().getDimensionPixelOffset(R.dimen.main_padding);
        LayoutParams menuLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The left margin uses main_padding and the other three sides use titles_padding.
        menuLayoutParams.setMargins(menuMargin, menuPadding, menuPadding, menuPadding);
        titleView.setLayoutParams(menuLayoutParams);

        int articleHeight = getResources().getDimensionPixelOffset(R.dimen.article_height);
        pager = new SmartViewPager(getContext());
        // The pager height is the fixed article_height dimension, not wrapped to its pages.
        pager.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, articleHeight));
        // Registering this layout lets onPageScrollStateChanged pause auto-advance while the user
        // drags.
        pager.addOnPageChangeListener(this);

        addView(titleView);
        addView(pager);

        int sliderWidth = getResources().getDimensionPixelOffset(R.dimen.slider_width);
        LayoutParams sliderLayoutParams =
                new LayoutParams(sliderWidth, LayoutParams.WRAP_CONTENT);
        sliderLayoutParams.topMargin = AndroidUtils.dpToPx(15);
        sliderLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Loads the plain article list at offset 0 and turns autoScrollEnabled off. The result arrives
     * asynchronously in responseCallback.
     */
    public void loadArticles(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        autoScrollEnabled = false;
        FensazoApi.getApi().articles(
                "article.list", 10, 0, null, "date", 1, FensazoTokenObject.getCurToken(), "date", "1")
                .enqueue(responseCallback);
    }

    /**
     * Same request shape as loadArticles, but with the "article.history" method and empty strings
     * for the last two arguments.
     */
    public void loadHistory(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        autoScrollEnabled = true;
        FensazoApi.getApi().articles(
                "article.history", 10, 0, null, "date", 1, FensazoTokenObject.getCurToken(), "", "")
                .enqueue(responseCallback);
    }

    /**
     * Differs from loadArticles by passing 1 as the fourth argument and by setting favoritesMode,
     * which makes unchecking a favorite remove the article from this pager.
     */
    public void loadFavorites(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
        favoritesMode = true;
        autoScrollEnabled = true;
        FensazoApi.getApi().articles(
                "article.list", 10, 0, 1, "date", 1, FensazoTokenObject.getCurToken(), "date", "1")
                .enqueue(responseCallback);
    }

    /**
     * Same as the other loadFavorites, but sends pageIndex as the third argument instead of 0. The
     * parameter shadows the field of that name, which stays unchanged.
     */
    public void loadFavorites(ArticlesAndIssuesLayout.LoadedCallback loadedCallback, int pageIndex) {
        this.loadedCallback = loadedCallback;
        favoritesMode = true;
        autoScrollEnabled = true;
        FensazoApi.getApi().articles(
                "article.list", 10, pageIndex, 1, "date", 1, FensazoTokenObject.getCurToken(), "date", "1")
                .enqueue(responseCallback);
    }

    /**
     * Retitles the strip before loading "article.recommended". The new title stays for any later
     * load on this view.
     */
    public void loadRecommended(ArticlesAndIssuesLayout.LoadedCallback loadedCallback) {
        titleView.setText(getResources().getString(R.string.recommended));
        this.loadedCallback = loadedCallback;
        autoScrollEnabled = true;
        FensazoApi.getApi().articles(
                "article.recommended", 10, 0, null, "date", 1, FensazoTokenObject.getCurToken(), "date", "1")
                .enqueue(responseCallback);
    }

    /**
     * Returns the list it is given, unchanged: the same object, not a copy.
     */
    public ArrayList<ArticleObject> filterArticlesByUserStatus(ArrayList<ArticleObject> articles) {
        return articles;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the five-second auto-advance cycle each time the view is attached;
        // onDetachedFromWindow cancels it.
        handler.postDelayed(this, 5000);
        // find the enclosing SwipeRefreshLayout, if any
        ViewParent parent = this;
        // The loop ends either at a SwipeRefreshLayout or at null once the top of the hierarchy is
        // passed. With no such ancestor, swipeRefresh is null, and casting null is allowed.
        while (!(parent instanceof SwipeRefreshLayout) && parent != null) {
            parent = parent.getParent();
        }
        swipeRefresh = (SwipeRefreshLayout) parent;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // removeCallbacks drops every pending post of this Runnable, so no auto-advance step runs
        // on a detached view.
        handler.removeCallbacks(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 is ViewPager.SCROLL_STATE_IDLE. Dragging or settling stops auto-advance and
        // disables the enclosing pull-to-refresh until the pager is idle again.
        boolean enable = state == 0;
        if (enable) {
            handler.postDelayed(this, 5000);
        } else {
            handler.removeCallbacks(this);
        }

        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(enable);
        }

    }

    @Override
    public void run() {
        // auto-advance the pager, then reschedule
        try {
            // Returning here skips the reschedule at the end. With no adapter yet, the cycle stops
            // until the pager reports idle or the view is reattached.
            if (adapter == null)
                return;
            if (adapter.getActualCount() > 1) {
                // Advances one page of the endless adapter, e.g. 1000 → 1001, wrapping at its end.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
            } else if (adapter.getActualCount() == 1) {
                // With a single article, the pager is pulled back to position 0 only if it is
                // elsewhere, for example at 100 after the first load. With no articles nothing
                // moves.
                if (pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(0, true);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Reached after a page move or a caught NullPointerException, so the cycle keeps running
        // until detach or a drag.
        handler.postDelayed(this, 5000);
    }

    /**
     * titleView exists from construction, so a listener can be set before any load.
     */
    public void setOnTitleClickListener(OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    /**
     * Binds each article page and handles its favorite box and taps. items, busy and the progress
     * helpers are shared with the nested callbacks.
     */
    public class ArticlesAdapter extends InfinitePagerAdapter {

        public final List items;

        /**
         * Set while an article tap is being resolved, so further taps are ignored. Each path of
         * onArticleClick and its callbacks that finishes clears it and hides progress.
         */
        public boolean busy = false;

        public ArticlesAdapter(List items) {
            this.items = items;
        }

        @Override
        public int getActualCount() {
            // The number of real articles. onSuccess and run use it, while the advance in run
            // wraps at getCount from the base class.
            return items.size();
        }

        @Override
        public float getPageWidth(int position) {
            // On tablets with at least two articles each page takes half the width, so two show at
            // once. A single article fills the pager.
            return AndroidUtils.isTablet() && items.size() > 1 ? 0.5f : 1.f;
        }

        @Override
        public int getLayout(int position) {
            return R.layout.item_article;
        }

        @Override
        public void bind(View view, int position) {
            ArticleObject article = (ArticleObject) items.get(position);
            String articleImageUrl = article.getImageUrl();
            // The issue and magazine come from the same response as the articles. Only magazine is
            // checked for null below, before its name and category are used.
            final IssueObject curIssue = response.getIssueById(article.issue_id);
            final MagazineObject magazine = response.getMagazineById(curIssue.magazineId);
            String magazineName = "";
            // An article without its own image URL shows its issue's image instead.
            if (!articleImageUrl.equals("")) {
                ((ImageProgressView) view.findViewById(R.id.article_image_view)).setImageURI(article.getImageUrl());
            } else {
                ((ImageProgressView) view.findViewById(R.id.article_image_view)).setImageURI(curIssue.getImageUrl());
            }
            ((TextView) view.findViewById(R.id.article_description_text_view)).setText(article.title);

            final CheckBox checkBox = view.findViewById(R.id.article_check_box);
            // The checked state is applied before the listener below is attached, so this call is
            // not answered by that listener.
            checkBox.setChecked(article.in_favorite == 1);
            checkBox.setOnCheckedChangeListener(
                    (compoundButton, value) ->
                            onFavoriteChanged(checkBox, article, view, compoundButton, value));

            if (magazine != null) {
                magazineName = magazine.name + " ";
                if (magazine.categories != null && !magazine.categories.isEmpty()) {
                    // The category is looked up by magazine.categoryId(), and only when the
                    // magazine lists categories; otherwise category_text is left as it was.
                    CategoryObject magazinCategory = CategoryObject.findById(magazine.categoryId());
                    if (magazinCategory != null) {
                        ((TextView) view.findViewById(R.id.category_text)).setText(magazinCategory.name);
                    }
                }
            }

            TextView dateAndNumberTextView = view.findViewById(R.id.date_and_number_text_view);
            TextView textView = view.findViewById(R.id.date);
            String s = curIssue.getLongNumAndDate(magazine);
            // An empty number-and-date string leaves this view blank instead of showing a lone " |
            // " separator after the magazine name.
            textView.setText(s.isEmpty() ? "" : " | " + s);
            dateAndNumberTextView.setText(magazineName);
            // Tapping the magazine name or the date opens the issue screen through openIssue.
            // Tapping anywhere else on the page goes through onArticleClick.
            View.OnClickListener clickListener =
                    view1 -> openIssue(curIssue, magazine, view1);
            textView.setOnClickListener(clickListener);
            dateAndNumberTextView.setOnClickListener(clickListener);


            SubscriptionInfoResponse.get();
            ImageView imageView = view.findViewById(R.id.free_image_view);
            // Outside distribution model 2, the free badge shows for a free article when auth was
            // skipped or no subscription is active. In model 2 it shows for a free article only
            // when the user status is inactive. For example, a free article seen by a logged-in
            // subscriber under another model gets no badge.
            if (FensazoProfileObject.getDistributionModel() != 2) {
                imageView.setVisibility(
                        (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive())
                                && article.free == IssueObject.FREE ? View.VISIBLE : View.GONE);
                imageView.setImageResource(R.drawable.free_light);
            } else {
                imageView.setVisibility(
                        article.free == IssueObject.FREE && FensazoProfileObject.getStatus() == FensazoTokenObject.USER_STATUS_INACTIVE
                                ? View.VISIBLE : View.GONE);
                imageView.setImageResource(R.drawable.free_light);
            }
            // Runs after the free-badge rules and overrides them. A premium article seen by a
            // logged-in user who is not premium gets the lock icon, shown even if the rules above
            // hid the view.
            if (article.free == IssueObject.PREMIUM) {
                if (FensazoProfileObject.getStatus() != FensazoTokenObject.USER_STATUS_PREMIUM && !FensazoProfileObject.skipAuth) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.lock);
                }
            }
            // position is the index into items that bind received; it is used later to pick the
            // article id.
            view.setOnClickListener(view1 -> onArticleClick(curIssue, position, magazine, view1));
        }

        /**
         * Progress is shown through the hosting MainActivity. If the context is not one, the cast
         * fails and the exception is only logged.
         */
        public void showProgress2() {
            try {
                MainActivity activity = (MainActivity) getContext();
                activity.showProgress();
            } catch (Exception e) {
                Debug.error(e.toString());
            }
        }

        public void hideProgress2() {
            try {
                MainActivity activity = (MainActivity) getContext();
                activity.hideProgress();
            } catch (Exception e) {
                Debug.error(e.toString());
            }
        }

        /**
         * Sends the favor or unfavor request for the toggled article, updates the local list in
         * favorites mode, then refreshes the shelf screen if it is the current fragment.
         */
        public final void onFavoriteChanged(
                final CheckBox checkBox, final ArticleObject article, View view, CompoundButton checkBox1, boolean value) {
            // Without a login, the toggle is undone and a login dialog opens. No request is sent
            // and the shelf is not refreshed.
            if (FensazoProfileObject.skipAuth) {
                MainActivity.openLoginDialog(ArticlesPagerLayout.this.getContext());
                checkBox.setChecked(!value);
                return;
            }
            if (value) {
                // article.in_favorite changes only when FavoriteCallback gets a response. On
                // failure the box stays checked while the model keeps its old value.
                FensazoApi.getApi().favorArticle(article.id, FensazoTokenObject.getInstance().getToken())
                        .enqueue(new FavoriteCallback(this, article));
            } else {
                FensazoApi.getApi().unfavorArticle(article.id, FensazoTokenObject.getInstance().getToken())
                        .enqueue(new UnfavoriteCallback(this, article));
                // In favorites mode the article leaves the list at once, before the server
                // answers. loadedCallback learns whether the list is now empty, and an empty list
                // hides the whole layout.
                if (favoritesMode) {
                    items.remove(article);
                    itemCount = items.size();
                    loadedCallback.onLoaded(itemCount == 0);
                    if (itemCount == 0) {
                        setVisibility(GONE);
                    } else {
                        // getItemPosition returns POSITION_NONE, so this makes the ViewPager
                        // recreate every page and the removed article disappears.
                        notifyDataSetChanged();
                    }
                }
            }

            // The view's context must be a FragmentActivity. The shelf is refreshed after either
            // kind of change.
            FragmentActivity activity = (FragmentActivity) view.getContext();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
            if (fragment instanceof MyShelfFragment) {
                ((MyShelfFragment) fragment).update(false);
            }
        }

        /**
         * Resolves a tap into opening the reader, an issue screen or a dialog. Without a login the
         * decision is made locally from issue.isFree and connectivity; otherwise the user's credit
         * info is fetched first and CreditInfoCallback decides.
         */
        public final void onArticleClick(IssueObject issue, int position, MagazineObject magazine, View view) {
            // Ignores taps while a previous one is still waiting on the network.
            if (busy) {
                return;
            }
            Debug.info("articles click");
            busy = true;
            showProgress2();
            if (FensazoProfileObject.skipAuth) {
                if (issue.isFree()) {
                    if (Connectivity.isConnected()) {
                        hideProgress2();
                        busy = false;
                        Articles.openInReader(ArticlesPagerLayout.this.getContext(), issue, ((ArticleObject) items.get(position)).id);
                    } else {
                        hideProgress2();
                        busy = false;
                        IssueFragment.openNoConnectionDialog(ArticlesPagerLayout.this.getContext());
                    }
                } else {
                    hideProgress2();
                    busy = false;
                    MainActivity.openLoginDialog(ArticlesPagerLayout.this.getContext());
                }
            } else {
                FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken()).enqueue(
                        new CreditInfoCallback(this, issue, position, magazine));
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells ViewPager that every page is stale after notifyDataSetChanged,
            // so pages are rebuilt instead of reused.
            return POSITION_NONE;
        }

        /**
         * Marks the article as favored once any response arrives. Failures leave the model
         * unchanged.
         */
        private class FavoriteCallback implements Callback {

            private final ArticleObject article;
            private final ArticlesAdapter adapter;

            public FavoriteCallback(ArticlesAdapter adapter, ArticleObject article) {
                this.adapter = adapter;
                this.article = article;
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }

            @Override
            public void onResponse(Call call, Response r) {
                article.in_favorite = 1;
            }
        }

        /**
         * Mirrors FavoriteCallback, clearing in_favorite on any response.
         */
        private class UnfavoriteCallback implements Callback {

            private final ArticleObject article;
            private final ArticlesAdapter adapter;

            public UnfavoriteCallback(ArticlesAdapter adapter, ArticleObject article) {
                this.adapter = adapter;
                this.article = article;
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }

            @Override
            public void onResponse(Call call, Response r) {
                article.in_favorite = 0;
            }
        }

        /**
         * Carries the tapped issue, item position and magazine from onArticleClick to the
         * credit-info response, where access is decided.
         */
        private class CreditInfoCallback implements Callback {

            private final IssueObject issue;
            private final ArticlesAdapter adapter;
            private final int position;
            private final MagazineObject magazine;

            public CreditInfoCallback(ArticlesAdapter adapter, IssueObject issue, int position, MagazineObject magazine) {
                this.adapter = adapter;
                this.issue = issue;
                this.position = position;
                this.magazine = magazine;
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A failed credit request only ends the busy state. Nothing opens and no message
                // is shown.
                adapter.hideProgress2();
                adapter.busy = false;
            }

            @Override
            public void onResponse(Call call, Response resp)  {
                // The profile is saved, and the token's status and credit copied, before the
                // checks below read FensazoProfileObject. A null body skips both.
                FensazoProfileObject body = (FensazoProfileObject) resp.body();
                if (body != null) {
                    FensazoProfileObject.save(body);
                }
                if (FensazoTokenObject.getInstance() != null && body != null) {
                    FensazoTokenObject.getInstance().status = body.status;
                    FensazoTokenObject.getInstance().credit = body.credit;
                }

                // In distribution model 2, an issue already bought, or a free issue when auth is
                // skipped, opens in the reader when online or already downloaded. The condition
                // groups as isBought() || (skipAuth && isFree()), since && binds tighter.
                if (FensazoProfileObject.getDistributionModel() == 2) {
                    if (issue.isBought() || FensazoProfileObject.skipAuth && issue.isFree()) {
                        if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
                            adapter.hideProgress2();
                            adapter.busy = false;
                            Articles.openInReader(ArticlesPagerLayout.this.getContext(), issue, ((ArticleObject) items.get(position)).id);
                        } else {
                            adapter.hideProgress2();
                            adapter.busy = false;
                            IssueFragment.openNoConnectionDialog(ArticlesPagerLayout.this.getContext());
                        }
                    } else {
                        // A free issue not yet bought is bought first. busy and progress stay on
                        // until IssueBuyCallback finishes.
                        if (issue.isFree()) {
                            FensazoApi.getApi().issueBuy(issue.id, FensazoTokenObject.getCurToken()).enqueue(new IssueBuyCallback(this));
                        } else {
                            // A paid issue not yet bought opens the issue screen with this
                            // article's id set. Offline, the no-connection dialog shows instead.
                            if (Connectivity.isConnected()) {
                                adapter.hideProgress2();
                                adapter.busy = false;

                                IssueFragment fragment = new IssueFragment();
                                fragment.setIssue(issue, magazine);
                                fragment.setArticleId(((ArticleObject) items.get(position)).id);
                                AndroidUtils.openFragment((FragmentActivity) ArticlesPagerLayout.this.getContext(), fragment);
                            } else {
                                adapter.hideProgress2();
                                adapter.busy = false;
                                IssueFragment.openNoConnectionDialog(ArticlesPagerLayout.this.getContext());
                            }
                        }
                    }
                } else if (((ArticleObject) items.get(position)).free == IssueObject.FREE ||
                        (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive())) {
                    // Reached under other distribution models when the article is free or a
                    // logged-in user has an active subscription. The reader opens online or from a
                    // saved download.
                    if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
                        adapter.hideProgress2();
                        adapter.busy = false;
                        Articles.openInReader(ArticlesPagerLayout.this.getContext(), issue, ((ArticleObject) items.get(position)).id);
                    } else {
                        adapter.hideProgress2();
                        adapter.busy = false;
                        IssueFragment.openNoConnectionDialog(ArticlesPagerLayout.this.getContext());
                    }
                } else {
                    // Any other user is offered the article subscription dialog when online.
                    if (Connectivity.isConnected()) {
                        adapter.hideProgress2();
                        adapter.busy = false;
                        SubscribeButtonLayout.openArticleSubscribeDialog(ArticlesPagerLayout.this.getContext());
                    } else {
                        adapter.hideProgress2();
                        adapter.busy = false;
                        IssueFragment.openNoConnectionDialog(ArticlesPagerLayout.this.getContext());
                    }
                }
            }

            /**
             * Completes the buy step started for a free issue in model 2, clearing busy and
             * progress before anything else on both outcomes.
             */
            private class IssueBuyCallback implements Callback {

                private final CreditInfoCallback creditCallback;

                public IssueBuyCallback(CreditInfoCallback creditCallback) {
                    this.creditCallback = creditCallback;
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    creditCallback.adapter.hideProgress2();
                    creditCallback.adapter.busy = false;
                    // offline but the issue is already downloaded: open it anyway
                    if (!Connectivity.isConnected() && DownloadManager.isIssueSaved(creditCallback.issue.id, true)) {
                        Context context = ArticlesPagerLayout.this.getContext();
                        Articles.openInReader(context, creditCallback.issue, ((ArticleObject) creditCallback.adapter.items.get(creditCallback.position)).id);
                        return;
                    }
                    // Any other failure shows a buy-error alert. The message view is looked up
                    // after show(), once the dialog's views exist, and its text is centred.
                    TextView message = (TextView) new AlertDialog.Builder(ArticlesPagerLayout.this.getContext(),
                            R.style.LightAlertDialogStyle).
                            setMessage(R.string.buy_error).
                            setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss()).
                            show().findViewById(android.R.id.message);
                    message.setGravity(Gravity.CENTER);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    creditCallback.adapter.hideProgress2();
                    creditCallback.adapter.busy = false;
                    Context context = ArticlesPagerLayout.this.getContext();
                    // A buy response of any kind opens the reader at the tapped article.
                    Articles.openInReader(context, creditCallback.issue, ((ArticleObject) creditCallback.adapter.items.get(creditCallback.position)).id);
                }
            }
        }

        /**
         * Opens the issue screen without an article id, unlike the paid-issue path in
         * CreditInfoCallback.
         */
        public final void openIssue(IssueObject issueObject, MagazineObject magazine, View view) {
            IssueFragment fragment = new IssueFragment();
            fragment.setIssue(issueObject, magazine);
            AndroidUtils.openFragment((FragmentActivity) getContext(), fragment);
        }
    }
}
