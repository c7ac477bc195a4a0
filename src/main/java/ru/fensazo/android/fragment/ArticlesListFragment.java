/*
 * Shows one category of articles as a paged list with pull-to-refresh, loading twelve items per
 * request. onCreate picks the category from the arguments and starts the first fetch. onCreateView
 * builds the whole view tree in code, and its scroll listener asks for more items once the user is
 * near the end of what has been loaded. fetchArticles merges each response's issues, magazines and
 * articles into the fragment's shared fields, which the adapter reads by position when binding
 * rows. Clicking a row picks among the reader, a purchase request, the issue screen, a subscribe
 * dialog or a login dialog, based on auth, subscription and distribution model.
 */
package ru.fensazo.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.SubscribeButtonLayout;

/**
 * Holds the loaded data in public fields that are shared by the fetch callback, the scroll
 * listener and the inner adapter, all of which run on the main thread through Retrofit's enqueue
 * callbacks.
 */
public class ArticlesListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Load-more slack in rows. Paging starts once the rows not yet scrolled past, minus the
     * visible ones, are no more than the first visible position plus this value.
     */
    public static final int VISIBLE_THRESHOLD = 3;

    /**
     * Negative ids are pseudo-categories, each with its own request in fetchArticles. Positive ids
     * are real category ids. Zero and other negative values are rejected there.
     */
    public static final int CATEGORY_FREE = -1;
    public static final int CATEGORY_RECOMMENDED = -2;
    public static final int CATEGORY_POPULAR = -3;
    public static final int CATEGORY_ALL = -4;

    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public ArticlesAdapter adapter;

    /**
     * Issues and magazines from every loaded page, keyed by id, so each row can resolve its
     * article's issue and the issue's magazine.
     */
    public LongSparseArray<MagazineObject> magazinesById;
    public LongSparseArray<IssueObject> issuesById;
    /**
     * Articles in display order; adapter positions index straight into this list.
     */
    public ArrayList<ArticleObject> articles;
    /**
     * Ids of the articles already in the list, used to drop duplicates when pages overlap.
     */
    public HashSet articleIds;
    public int categoryId;
    /**
     * Server-reported total for the category, compared with the loaded item count to decide
     * whether another page exists.
     */
    public int totalCount;
    public LinearLayout emptyMessageLayout;
    public FrameLayout progressContainer;
    /**
     * Checked by onRefresh and the scroll listener to avoid starting a second request.
     */
    public boolean loading = false;
    /**
     * True until the first request releases the UI. While true, fetchArticles shows the
     * full-screen progress overlay.
     */
    public boolean initialLoad = true;

    /**
     * Puts the category id in the fragment arguments, so onCreate reads the same value again when
     * the fragment is recreated.
     */
    public static ArticlesListFragment newInstance(int categoryId) {
        ArticlesListFragment fragment = new ArticlesListFragment();
        Bundle args = new Bundle();
        args.putInt("categoryId", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hook applied after every successful load. Its result replaces the articles field, and here
     * the same list is returned unchanged.
     */
    public ArrayList<ArticleObject> filterArticlesByUserStatus(ArrayList<ArticleObject> items) {
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no arguments were given, signed-in users with an active subscription start on all
        // articles and everyone else starts on free ones.
        if (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()) {
            categoryId = getArguments() != null ? getArguments().getInt("categoryId") : CATEGORY_ALL;
        } else {
            categoryId = getArguments() != null ? getArguments().getInt("categoryId") : CATEGORY_FREE;
        }

        // The collections must exist before fetchArticles, because its callback writes into them
        // and the adapter reads them.
        issuesById = new LongSparseArray<>();
        magazinesById = new LongSparseArray<>();
        articles = new ArrayList<>();
        articleIds = new HashSet<>();
        Debug.info("Before onCreate");
        try {
            // The adapter is created here and not in onCreateView, so a recreated view reattaches
            // the same adapter with its loaded rows.
            adapter = new ArticlesAdapter();
        } catch (Exception e) {
            Debug.error(e.getMessage());
        }
        Debug.info("onCreate");
        // The first request starts before any view exists. progressContainer is still null here,
        // so the overlay's visibility is settled later in onCreateView.
        fetchArticles(true, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.info("onCreateView");

        final Context context = getContext();
        FrameLayout rootContainer = new FrameLayout(context);

        // Inflated without a parent and added to the root first, so it sits behind the list and
        // shows only where the list draws nothing.
        emptyMessageLayout = (LinearLayout) inflater.inflate(R.layout.empty_message_layout, null);
        emptyMessageLayout.setVisibility(View.GONE);

        swipeRefreshLayout = new SwipeRefreshLayout(getContext());

        // Tablets get two columns. GridLayoutManager extends LinearLayoutManager, which is what
        // lets the cast below cover both cases.
        LinearLayoutManager linearLayoutManager = AndroidUtils.isTablet() ? new GridLayoutManager(getContext(), 2) : new LinearLayoutManager(getContext());

        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager currentManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView v, int dx, int dy) {

                // Pull-to-refresh is only allowed while the list is scrolled to the top
                boolean enable = true;
                // A first child whose top is above the list's top edge means the list is scrolled
                // down, so the swipe gesture is turned off to let upward scrolling work.
                if (v != null && v.getChildCount() != 0) {
                    int firstChildTop = v.getChildAt(0).getTop();
                    enable = firstChildTop >= 0;
                }
                getSwipeRefreshLayout().setEnabled(enable);

                // These counts are in adapter items, so in grid mode visibleItemCount counts
                // cells, not rows.
                int totalItemCount = currentManager.getItemCount();
                int visibleItemCount = currentManager.getChildCount();
                int firstVisibleItem = currentManager.findFirstVisibleItemPosition();

                // For example, 12 loaded, a total of 40, 4 visible and first visible position 5
                // gives 12 - 4 = 8 <= 5 + 3, so the next page is requested. Once totalCount
                // reaches the loaded count, no more requests are made.
                if (!isLoading() && getTotalCount() > totalItemCount && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {

                    // End has been reached
                    Debug.info("Need load more");
                    // The offset is the number of items already in the adapter, so the next page
                    // continues right after them.
                    fetchArticles(false, totalItemCount);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // The list is the single child of SwipeRefreshLayout, which is how that layout detects the
        // pull gesture.
        swipeRefreshLayout.addView(recyclerView);
        swipeRefreshLayout.setOnRefreshListener(this);

        progressContainer = new FrameLayout(getContext());
        progressContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background_color));
        CustomProgressBar progressBar = new CustomProgressBar(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AndroidUtils.dpToPx(60), AndroidUtils.dpToPx(60));
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        progressBar.setColor(1);
        progressContainer.addView(progressBar);

        // If articles were loaded before this view was created, the overlay starts hidden instead
        // of covering an already filled list.
        if (adapter.getItemCount() != 0) {
            progressContainer.setVisibility(View.GONE);
        }

        // FrameLayout draws later children on top, so the order is: empty message at the bottom,
        // then the list, then the progress overlay.
        rootContainer.addView(emptyMessageLayout);
        rootContainer.addView(swipeRefreshLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootContainer.addView(progressContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        return rootContainer;
    }

    private SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    private boolean isLoading() {
        return this.loading;
    }

    private int getTotalCount() {
        return totalCount;
    }

    @Override
    public void onRefresh() {
        Debug.info("onRefresh");

        // If a request is already running, the spinner is dismissed at once and no new fetch is
        // started.
        if (loading) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            swipeRefreshLayout.setRefreshing(true);
            // Refresh requests from offset 0. The old rows stay on screen until the response
            // arrives and onSuccess clears them.
            fetchArticles(true, 0);
        }
    }

    public final void fetchArticles(final boolean refresh, final int offset) {

        final ApiInterface api = FensazoApi.getApi();
        final String token = FensazoTokenObject.getCurToken();

        Call<ArticlesResponse> call;

        // The overlay covers the screen only on the first load or when nothing is shown yet. Later
        // pages load without it.
        if (initialLoad || articles.size() == 0) {
            if (progressContainer != null) {
                progressContainer.setVisibility(View.VISIBLE);
            }
        }

        // Every branch asks for 12 items starting at offset, with "date" as the ordering argument.
        // Only the free category uses the articlesWithPagination endpoint.
        switch (categoryId) {
            case CATEGORY_FREE:
                call = api.articlesWithPagination("article.list", 12, offset, 1, 1, token, "date", "1");
                break;
            case CATEGORY_RECOMMENDED:
                call = api.articles("article.recommended", 12, offset, null, null, 1, token, "date", "1");
                break;
            case CATEGORY_POPULAR:
                call = api.articles("article.popular", 12, offset, null, null, 1, token, "date", "1");
                break;
            case CATEGORY_ALL:
                call = api.articles("article.list", 12, offset, null, null, 1, token, "date", "1");
                break;
            default:
                // A category id here is a real one only if positive. Zero, or a negative value
                // that is not one of the constants, is logged and no request is made, so no
                // callback will hide the overlay.
                if (categoryId <= 0) {
                    Debug.error("Negative or zero category id value: " + categoryId);
                    return;
                }
                call = api.articleByCategory(categoryId, 1, token, 12, offset, "date", "1");
                break;
        }
        Debug.info("Get items for category: " + categoryId);

        // The callback is bound to this fragment. onSuccess and onError update the list or the
        // message, and releaseUi hides the overlay and ends the initial-load state.
        call.enqueue(new FragmentResponseCallback<ArticlesResponse>(this) {

            @Override
            public void onSuccess(ArticlesResponse response) {

                Debug.info("Loaded " + response.items.size() + " articles");

                // Clearing happens only after a successful refresh, so a failed refresh keeps the
                // previous list intact.
                if (refresh) {
                    getIssuesById().clear();
                    getMagazinesById().clear();
                    getArticles().clear();
                    getArticleIds().clear();
                    // Called only on refresh, because only a refresh set the spinner running.
                    getSwipeRefreshLayout().setRefreshing(false);
                }

                if (response.issues != null) {
                    // put replaces any entry with the same id, so the newest copy of an issue or
                    // magazine wins.
                    for (IssueObject issue : response.issues) {
                        getIssuesById().put(issue.id, issue);
                    }
                }

                if (response.magazines != null) {
                    for (MagazineObject magazine : response.magazines) {
                        getMagazinesById().put(magazine.id, magazine);
                    }
                }

                for (ArticleObject item : response.items) {

                    // add returns false for an id already seen. An article that shifted onto the
                    // next page, for example after new articles were published, is therefore not
                    // listed twice.
                    if (getArticleIds().add(item.id)) {
                        getArticles().add(item);
                    }
                }
                // The total is taken from each response, so paging adapts if the server's count
                // changes between pages.
                ArticlesListFragment.this.totalCount = response.count;

                // Only a server total of 0 shows the empty message. A non-zero total hides any
                // earlier empty or no-connection message.
                if (totalCount == 0) {
                    CustomTextView m1 = emptyMessageLayout.findViewById(R.id.empty_message);
                    m1.setText(getResources().getString(R.string.empty_articles));
                    emptyMessageLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyMessageLayout.setVisibility(View.GONE);
                }

                // The filter's result becomes the list the adapter reads, and notifyDataSetChanged
                // then rebinds every visible row from it.
                setArticles(filterArticlesByUserStatus(getArticles()));
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String msg) {
                // The view may not exist yet, because the first request is started from onCreate,
                // before onCreateView.
                if (getSwipeRefreshLayout() != null) {
                    getSwipeRefreshLayout().setRefreshing(false);
                }
                // emptyMessageLayout and the resources are reached inside a try, since they can be
                // unavailable when the error arrives, and any exception is only logged.
                try {
                    CustomTextView m1 = emptyMessageLayout.findViewById(R.id.empty_message);
                    m1.setText(getResources().getString(R.string.no_connection));
                    emptyMessageLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
                }
            }

            @Override
            public void releaseUi() {
                // Guarded for the same reason: the request may finish before the view hierarchy
                // has been built.
                if(getProgressContainer() != null) {
                    getProgressContainer().setVisibility(View.GONE);
                }
                initialLoad = false;
            }
        });
    }

    private ArrayList<ArticleObject> getArticles() {
        return articles;
    }

    private void setArticles(ArrayList<ArticleObject> items) {
        this.articles = items;
    }

    private HashSet getArticleIds() {
        return articleIds;
    }

    private LongSparseArray<IssueObject> getIssuesById() {
        return issuesById;
    }

    private LongSparseArray<MagazineObject> getMagazinesById() {
        return magazinesById;
    }

    private ArticlesAdapter getAdapter() {
        return adapter;
    }

    private FrameLayout getProgressContainer() {
        return progressContainer;
    }

    /**
     * Reads the fragment's articles, issue and magazine lookups directly, so each bind shows the
     * data as they stand at that moment.
     */
    public class ArticlesAdapter extends ClickableRecyclerAdapter<ArticleViewHolder> {

        /**
         * Set when a click starts handling and cleared in every branch that finishes it. Further
         * clicks are ignored in between, which prevents duplicate requests and screens.
         */
        public boolean clickInProgress = false;

        private ArticlesAdapter() {}

        @Override
        public void onBindViewHolder(final ArticleViewHolder holder, int position) {
            Debug.info("onBindViewHolder");
            // The holder's click listener forwards to whichever adapter is stored here, so it is
            // set again on every bind.
            holder.setAdapter(this);

            final ArticleObject article = getArticles().get(position);
            // The issue is looked up by the article's issue id and the magazine by that issue's
            // magazineId. Both come from the lookups filled in fetchArticles.
            final IssueObject issue = getIssuesById().get(Long.valueOf(article.issue_id));
            MagazineObject magazine = getMagazinesById().get(Long.valueOf(issue.magazineId));

            String imageUrl = article.getImageUrl();
            final String curToken = FensazoTokenObject.getCurToken();
            SubscriptionInfoResponse.get();

            // With a distribution model other than 2, subscribed signed-in users see no badge and
            // everyone else sees the free badge on free articles. Under model 2 the free badge
            // shows only to inactive users.
            if (FensazoProfileObject.getDistributionModel() != 2) {
                if (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()) {
                    holder.freeIcon.setVisibility(View.GONE);
                } else {
                    holder.freeIcon.setVisibility((article.free == IssueObject.FREE) ? View.VISIBLE : View.GONE);
                }
                holder.freeIcon.setImageResource(R.drawable.free_light);
            } else {
                holder.freeIcon.setVisibility(((article.free == IssueObject.FREE) && (FensazoProfileObject.getStatus() == FensazoTokenObject.USER_STATUS_INACTIVE)) ? View.VISIBLE : View.GONE);
                holder.freeIcon.setImageResource(R.drawable.free_light);
            }

            // Runs last so it overrides the choice above. For example, a premium article for a
            // user without premium status always shows the lock, even for a subscriber.
            if (article.free == IssueObject.PREMIUM && FensazoProfileObject.getStatus() != FensazoTokenObject.USER_STATUS_PREMIUM) {
                holder.freeIcon.setVisibility(View.VISIBLE);
                holder.freeIcon.setImageResource(R.drawable.lock);
            }

            holder.descriptionView.setText(article.title);

            // Articles with an empty image URL fall back to their issue's cover.
            if (!imageUrl.equals("")) {
                holder.imageView.setImageURI(imageUrl);
            } else {
                holder.imageView.setImageURI(issue.getImageUrl());
            }

            // The checkbox state is set before the listener is attached. A recycled holder had its
            // listener removed in onViewRecycled, so this setChecked does not fire a favorite
            // request for another row's article.
            holder.favoriteCheckBox.setChecked(article.in_favorite == 1);

            /**
             * article select and favor
             */

            holder.favoriteCheckBox.setOnCheckedChangeListener((checkBox, isChecked) -> setFavorite(holder, article, curToken, checkBox, isChecked));

            /**
             * set category
             */

            String magazineName = "";
            String date;

            // Without a magazine, the name stays empty and the category text is left as it was.
            if (magazine != null) {

                magazineName = magazine.name + " ";

                // A real category shows its own name. Pseudo-categories show the magazine's first
                // listed category, parsed as an integer id.
                if (categoryId > 0) {
                    CategoryObject category = CategoryObject.findById(categoryId);
                    if (category != null) {
                        holder.categoryView.setText(category.name);
                    }
                } else {
                    if (magazine.categories != null && magazine.categories.size() > 0) {
                        CategoryObject category = CategoryObject.findById(Integer.valueOf(magazine.categories.get(0)));

                        if (category != null) {
                            holder.categoryView.setText(category.name);
                        }
                    }
                }
            }

            // The date string gets a " | " separator only when it is non-empty, so no dangling
            // divider appears next to the magazine name.
            date = issue.getLongNumAndDate(magazine);
            holder.dateAndNumberView.setText(magazineName);
            holder.dateView.setText(date.isEmpty() ? "" : " | " + date);
        }

        /**
         * Guests see the checkbox flipped back and are sent to the login dialog. Signed-in users
         * get the article's flag changed locally at once, while the favor or unfavor request runs
         * with a callback that ignores the response.
         */
        public final void setFavorite(ArticleViewHolder holder, ArticleObject article, String curToken, CompoundButton checkBox, boolean isChecked) {

            if (FensazoProfileObject.skipAuth) {
                holder.favoriteCheckBox.setChecked(!isChecked);
                MainActivity.openLoginDialog(getActivity());
                return;
            }
            if (isChecked) {
                article.in_favorite = 1;
                FensazoApi.getApi().favorArticle(article.id, curToken).enqueue(new EmptyCallback<>());
            } else {
                article.in_favorite = 0;
                FensazoApi.getApi().unfavorArticle(article.id, curToken).enqueue(new EmptyCallback<>());
            }
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Debug.info("onCreateViewHolder");
            // Inflating against the parent without attaching gives the row layout params that suit
            // the RecyclerView.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
            return new ArticleViewHolder(v);
        }

        @Override
        public void onItemClick(final ArticleViewHolder holder) {

            // Ignores taps while an earlier one is still being handled.
            if (clickInProgress) {
                return;
            }
            clickInProgress = true;

            Debug.info("onItemClick");
            ((MainActivity) getActivity()).showProgress();

            // The position is read now, and the later callbacks index getArticles() with this same
            // value.
            final int clickedArticlePos = holder.getAdapterPosition();
            // A temporary response is built from the lookups so that its getIssueById and
            // getMagazineById helpers can resolve the tapped article's issue and magazine.
            final ArticlesResponse response = new ArticlesResponse();
            response.issues = ArticlesListFragment.asList(getIssuesById());
            response.magazines = asList(getMagazinesById());
            response.items = getArticles();

            ArticleObject article = getArticles().get(clickedArticlePos);
            final IssueObject issue = response.getIssueById(article.issue_id);
            final MagazineObject magazine = response.getMagazineById(issue.magazineId);

            // Guests never reach the profile request. A non-free issue leads to login, and a free
            // one opens in the reader if there is a connection, otherwise a no-connection dialog
            // is shown.
            if (FensazoProfileObject.skipAuth) {
                if (!issue.isFree()) {
                    ((MainActivity) getActivity()).hideProgress();
                    clickInProgress = false;
                    MainActivity.openLoginDialog(getContext());
                } else {
                    if (Connectivity.isConnected()) {
                        ((MainActivity) getActivity()).hideProgress();
                        clickInProgress = false;
                        Articles.openInReader(BaseActivity.getCurrentActiveActivity(), issue, article.id);
                    } else {
                        ((MainActivity) getActivity()).hideProgress();
                        clickInProgress = false;
                        IssueFragment.openNoConnectionDialog(getContext());
                    }
                }
                return;
            }


            // The profile is refreshed before access is decided. On a network failure, only the
            // progress and the click guard are reset, and nothing is opened.
            FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken()).enqueue(new Callback<FensazoProfileObject>() {
                @Override
                public void onFailure(Call<FensazoProfileObject> call, Throwable t) {
                    try {
                        ((MainActivity) getActivity()).hideProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    clickInProgress = false;
                }

                @Override
                public void onResponse(Call<FensazoProfileObject> call, Response<FensazoProfileObject> response) {
                    // A non-null profile is saved, and its status and credit are copied into the
                    // current token object, so later status checks and badges use the fresh
                    // values.
                    FensazoProfileObject newProfile = response.body();
                    if (newProfile != null) {
                        FensazoProfileObject.save(newProfile);
                    }

                    if (FensazoTokenObject.getInstance() != null && newProfile != null) {
                        FensazoTokenObject.getInstance().status = newProfile.status;
                        FensazoTokenObject.getInstance().credit = newProfile.credit;
                    }

                    // Model 2 decides access per issue. Bought issues open directly, free issues
                    // are bought first, and all others open the issue screen.
                    if (FensazoProfileObject.getDistributionModel() == 2) {

                        if (issue.isBought() || (FensazoProfileObject.skipAuth && issue.isFree())) {

                            // A saved offline copy lets a bought issue open even without a
                            // connection.
                            if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
                                try {
                                    ((MainActivity) getActivity()).hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clickInProgress = false;
                                Articles.openInReader(getContext(), issue, (getArticles().get(clickedArticlePos)).id);
                            } else {
                                try {
                                    ((MainActivity) getActivity()).hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clickInProgress = false;
                                IssueFragment.openNoConnectionDialog(getContext());
                            }

                        } else if (issue.isFree()) {

                            // onResponse opens the reader for any HTTP reply, whatever its status
                            // code. Only a transport failure takes the error path.
                            FensazoApi.getApi()
                                    .issueBuy(issue.id, FensazoTokenObject.getCurToken())
                                    .enqueue(new retrofit2.Callback<FensazoResponse>() {
                                        @Override
                                        public void onResponse(Call<FensazoResponse> call, Response<FensazoResponse> response) {
                                            try {
                                                ((MainActivity) getActivity()).hideProgress();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            clickInProgress = false;
                                            Articles.openInReader(getContext(), issue, (getArticles().get(clickedArticlePos)).id);
                                        }

                                        @Override
                                        public void onFailure(Call<FensazoResponse> call, Throwable t) {
                                            // When the buy request fails while offline and the
                                            // issue is saved, the saved copy opens. In every other
                                            // case the buy error dialog is shown.
                                            if (!Connectivity.isConnected() && DownloadManager.isIssueSaved(issue.id, true)) {

                                                try {
                                                    ((MainActivity) getActivity()).hideProgress();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                clickInProgress = false;
                                                Articles.openInReader(getContext(), issue, (getArticles().get(clickedArticlePos)).id);
                                            } else {
                                                try {
                                                    ((MainActivity) getActivity()).hideProgress();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                clickInProgress = false;
                                                AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.LightAlertDialogStyle)
                                                        .setMessage(R.string.buy_error)
                                                        .setPositiveButton(R.string.ok, (d, w) -> d.dismiss())
                                                        .show();
                                                // The dialog's message view is only available after
                                                // show(), which is why centering happens after the
                                                // builder chain.
                                                TextView messageText = dialog.findViewById(android.R.id.message);
                                                messageText.setGravity(Gravity.CENTER);
                                            }
                                        }
                                    });

                        } else {

                            if (Connectivity.isConnected()) {
                                try {
                                    ((MainActivity) getActivity()).hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clickInProgress = false;
                                // The issue screen gets the issue, its magazine and the tapped
                                // article's id.
                                IssueFragment issueFragment = new IssueFragment();
                                issueFragment.setIssue(issue, magazine);
                                issueFragment.setArticleId(getArticles().get(clickedArticlePos).id);
                                AndroidUtils.openFragment((FragmentActivity) getContext(), issueFragment);
                            } else {
                                try {
                                    ((MainActivity) getActivity()).hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clickInProgress = false;
                                IssueFragment.openNoConnectionDialog(getContext());
                            }
                        }
                    } else {

                        // Other models decide access per article. A free article, or a signed-in
                        // user with an active subscription, opens the reader. Anything else gets
                        // the subscribe dialog when online.
                        if ((getArticles().get(clickedArticlePos)).free == IssueObject.FREE || (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive())) {

                            // As in model 2, a saved copy of the issue stands in for a connection.
                            if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
                                try {
                                    ((MainActivity) getActivity()).hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clickInProgress = false;
                                Articles.openInReader(getContext(), issue, (getArticles().get(clickedArticlePos)).id);
                            } else {
                                try {
                                    ((MainActivity) getActivity()).hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clickInProgress = false;
                                IssueFragment.openNoConnectionDialog(getContext());
                            }

                        } else {
                            if (Connectivity.isConnected()) {

                                try {
                                    ((MainActivity) getActivity()).hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clickInProgress = false;
                                SubscribeButtonLayout.openArticleSubscribeDialog(getContext());
                            } else {
                                try {
                                    ((MainActivity) getActivity()).hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clickInProgress = false;
                                IssueFragment.openNoConnectionDialog(getContext());
                            }
                        }
                    }
                }
            });
        }

        @Override
        public boolean onLongItemClick(ArticleViewHolder holder) {
            // A long press behaves exactly like a tap, and returning false leaves the event
            // unconsumed.
            Debug.info("onLongItemClick");
            onItemClick(holder);
            return false;
        }

        @Override
        public int getItemCount() {
            Debug.info("getItemCount");
            // The count is read live from the current list, so it reflects any replacement made by
            // setArticles.
            return getArticles().size();
        }

        @Override
        public void onViewRecycled(ArticleViewHolder holder) {
            Debug.info("onViewRecycled");
            // Drops the checkbox listener before reuse, so that onBindViewHolder's setChecked
            // cannot trigger the previous article's favorite handler.
            holder.unbind();
            super.onViewRecycled(holder);
        }
    }

    /**
     * Copies the values in index order, which for LongSparseArray is ascending key order. A null
     * input yields null, and an empty one yields an empty list.
     */
    public static <C> ArrayList<C> asList(LongSparseArray<C> longSparseArray) {

        if(longSparseArray == null) {
            return null;
        }
        final ArrayList<C> arrayList = new ArrayList<>(longSparseArray.size());

        for (int i = 0; i < longSparseArray.size(); i++)
            arrayList.add(longSparseArray.valueAt(i));

        return arrayList;
    }

    /**
     * Caches the row's child views once per inflation. The row's click is routed through the
     * adapter set at bind time.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        public ImageProgressView imageView;
        public TextView descriptionView;
        public CheckBox favoriteCheckBox;
        public TextView categoryView;
        public TextView dateAndNumberView;
        public TextView dateView;
        public ImageView categoryIcon;
        public ImageView freeIcon;
        public ClickableRecyclerAdapter adapter;

        public ArticleViewHolder(View v) {
            super(v);
            Debug.info("ArticleViewHolder");
            imageView = v.findViewById(R.id.article_image_view);
            descriptionView = v.findViewById(R.id.article_description_text_view);
            favoriteCheckBox = v.findViewById(R.id.article_check_box);
            categoryView = v.findViewById(R.id.category_text);
            dateAndNumberView = v.findViewById(R.id.date_and_number_text_view);
            dateView = v.findViewById(R.id.date);
            categoryIcon = v.findViewById(R.id.category_icon);
            freeIcon = v.findViewById(R.id.free_image_view);
            // The whole row is the click target, separately from the favorite checkbox.
            v.setOnClickListener((view) -> ArticleViewHolder.this.handleClick(view));
        }

        public void setAdapter(ClickableRecyclerAdapter adapter) {
            this.adapter = adapter;
        }

        public final void handleClick(View view) {
            // Depends on onBindViewHolder having set the adapter, and every bind does so before
            // the row is shown.
            adapter.onItemClick(ArticleViewHolder.this);
        }

        public void unbind() {
            // Detaching the listener makes later setChecked calls on this checkbox silent until
            // the next bind attaches a new one.
            favoriteCheckBox.setOnCheckedChangeListener(null);
        }
    }
}
