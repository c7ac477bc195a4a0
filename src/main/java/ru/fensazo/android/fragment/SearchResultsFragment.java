/*
 * Shows search results for the query held in the fragment arguments, split into two tabs: magazine
 * items and issue articles. onViewCreated sets up the list and pull-to-refresh and calls
 * loadResults. The load callback refills the two shared lists, updates the tab counts and selects
 * a tab through tabClick, which swaps in a fresh adapter and toggles the empty views. Item clicks
 * in either adapter open the chosen issue or article and set itemOpened, which suppresses the
 * dropped-results analytics event in onDrop. Titles and snippets arrive with marker characters
 * around matched words, and highlight turns these into coloured spans.
 */
package ru.fensazo.android.fragment;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindColor;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SearchItem;
import ru.fensazo.android.api.object.SearchResponse;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.view.ClickableListAdapter;
import ru.fensazo.android.view.ClickableViewHolder;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;

public final class SearchResultsFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.search_edit_text)
    EditText searchEditText;

    @BindView(R.id.results_recycler_view)
    RecyclerView resultsRecyclerView;

    @BindView(R.id.toolbars)
    View toolbars;

    @BindView(R.id.tabs)
    View tabs;

    @BindView(R.id.empty_view_articles)
    TextView emptyViewArticles;

    @BindView(R.id.empty_view_issues)
    TextView emptyViewIssues;

    @BindView(R.id.articles_tab)
    CustomTextView articlesTab;

    @BindView(R.id.issues_tab)
    CustomTextView issuesTab;

    @BindString(R.string.articles_n)
    String ARTICLES;

    @BindString(R.string.issues_n)
    String ISSUES;

    @BindString(R.string.font_avenir_next)
    String FONT_NORM;

    @BindString(R.string.font_avenir_next_demi)
    String FONT_BOLD;

    @BindColor(R.color.highlight_search)
    int GREEN;

    /**
     * Analytics screen names indexed by tabNum in tabClick: index 0 is the issues tab and index 1
     * the articles tab.
     */
    public String[] tabTitles = { "Magazines", "Articles" };

    /**
     * Set to true by either adapter's item click; while it is true, onDrop skips the
     * dropped-results event.
     */
    public boolean itemOpened;

    /**
     * Created in onViewCreated and refilled in place by loadResults; the adapters index into these
     * lists by adapter position.
     */
    public ArrayList<SearchItem> articleResults;

    public ArrayList<SearchItem> issueResults;

    /**
     * Static, so it is shared by every ArticleHolder and loaded once from the context of the first
     * holder created.
     */
    public static Drawable freeDrawable;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_search_results;
    }

    @Override
    public void onDrop() {
        if (itemOpened) {
            return;
        }
        getAnalyticsStrategy().searchResultsDropped();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lists must exist before tabClick or the load callback touch them.
        articleResults = new ArrayList<>();
        issueResults = new ArrayList<>();
        // The arguments must carry a query. loadResults reads this argument again, so edits to the
        // text field do not change what is searched.
        String query = getArguments().getString("query");
        searchEditText.setText(query);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsRecyclerView.addOnScrollListener(new ToolbarScrollListener(toolbars));
        swipeRefreshLayout.setOnRefreshListener(this);
        // Paired with hideProgress in the load callback's releaseUi.
        showProgress();
        loadResults(true);
    }

    @OnFocusChange(R.id.search_edit_text)
    public void searchMore(View v, boolean f) {
        if (v.getId() != R.id.search_edit_text || f) {
            FensazoSearchDialog searchDialog = new FensazoSearchDialog();
            if (v.getId() == R.id.search_edit_text) {
                Bundle args = new Bundle();
                args.putString("query", searchEditText.getText().toString());
                searchDialog.setArguments(args);
            }
            searchDialog.show(getActivity());
        }
    }

    @OnClick({R.id.issues_tab, R.id.articles_tab})
    public void tabClick(View v) {
        int tabNum;
        if (v.getId() == R.id.articles_tab) {
            tabNum = 1;
        } else {
            tabNum = 0;
        }
        BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_searchresultscreen, tabTitles[tabNum]);
        // At most one empty view shows: the selected tab's, and only when its list is empty. For
        // example, on the articles tab with zero articles, emptyViewArticles is VISIBLE and
        // emptyViewIssues is GONE.
        emptyViewIssues.setVisibility(tabNum == 0 && issueResults.size() == 0 ? View.VISIBLE : View.GONE);
        emptyViewArticles.setVisibility(tabNum != 0 && articleResults.size() == 0 ? View.VISIBLE : View.GONE);
        resultsRecyclerView.setAdapter(tabNum == 0 ? new IssuesAdapter(issueResults) : new ArticlesAdapter(articleResults));
        articlesTab.setCustomFont(getContext(), tabNum == 0 ? FONT_NORM : FONT_BOLD, Typeface.NORMAL);
        issuesTab.setCustomFont(getContext(), tabNum == 0 ? FONT_BOLD : FONT_NORM, Typeface.NORMAL);
    }


    @OnClick(R.id.clear_button)
    public void clear(View v) {
        searchMore(v, false);
    }

    @OnClick(R.id.back_button)
    public void back() {
        getActivity().onBackPressed();
    }

    @Override
    public void onRefresh() {
        loadResults(false);
    }

    /**
     * initial is true only for the first load from onViewCreated. It chooses between
     * auto-selecting a tab and reporting analytics, or keeping the current tab after a refresh.
     */
    public final void loadResults(final boolean initial) {
        final String query = getArguments().getString("query");
        // The same two marker characters passed here are stripped by buildHighlight, which colours
        // the text between them.
        enqueue(FensazoApi.getApi().search(query, "1", 0, 100, "\u0488",  "\u0489"),
                new FragmentResponseCallback<SearchResponse>(this) {
                    @Override
                    public void onSuccess(SearchResponse response) {
                        // Clearing first means a failed load, which reaches here with null,
                        // empties both lists instead of keeping stale results.
                        articleResults.clear();
                        issueResults.clear();
                        if (response != null) {
                            for (SearchItem item : response.items) {
                                // issueArticle items go to the articles tab and magazine items to
                                // the issues tab; any other type is logged and dropped.
                                switch (item.type) {
                                    case "issueArticle":
                                        articleResults.add(item);
                                        break;
                                    case "magazine":
                                        issueResults.add(item);
                                        break;
                                    default:
                                        Log.wtf("SearchResults", "unexpected type: " + item.type);
                                }
                            }
                        }
                        // The two resource strings are format patterns, each filled with its
                        // list's count.
                        articlesTab.setText(String.format(ARTICLES, articleResults.size()));
                        issuesTab.setText(String.format(ISSUES, issueResults.size()));
                        // On first load the issues tab is chosen whenever it has at least one
                        // result, otherwise the articles tab. callOnClick runs tabClick through
                        // the bound listener.
                        if (initial) {
                            if (issueResults.size() > 0) {
                                issuesTab.callOnClick();
                            } else {
                                articlesTab.callOnClick();
                            }
                            getAnalyticsStrategy().found(query,
                                    issueResults.size() + articleResults.size());
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            // The current adapter's class tells which tab was showing; re-clicking
                            // that tab rebuilds the adapter over the refreshed list.
                            if (resultsRecyclerView.getAdapter() instanceof ArticlesAdapter) {
                                articlesTab.callOnClick();
                            } else {
                                issuesTab.callOnClick();
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String string) {
                        // Errors are shown as an empty result set with zero counts; on a refresh
                        // this also stops the spinner.
                        onSuccess(null);
                    }

                    @Override
                    public void releaseUi() {
                        hideProgress();
                    }
                });
    }

    /**
     * Lists the magazine-type items held in issueResults, opening the matching issue on tap.
     */
    public class IssuesAdapter extends ClickableListAdapter<IssueHolder, SearchItem> {

        public IssuesAdapter(List<SearchItem> list) {
            super(list);
        }

        @Override
        public IssueHolder onCreateViewHolder(ViewGroup parent, int position) {
            return new IssueHolder(this, parent);
        }

        @Override
        public void onItemClick(IssueHolder holder) {
            // The holder's adapter position indexes issueResults directly, which relies on this
            // adapter having been built over that same list.
            SearchItem model = issueResults.get(resultsRecyclerView.getChildAdapterPosition(holder.itemView));
            showProgress();
            MainActivity.showIssue(model.issueId, getBaseActivity());
            getAnalyticsStrategy().foundIssue(model.issueId);
            itemOpened = true;
        }

        @Override
        public boolean onLongItemClick(IssueHolder holder) {
            // A long press behaves exactly like a tap.
            onItemClick(holder);
            return false;
        }

    }

    public class IssueHolder extends ClickableViewHolder<SearchItem> {

        public final ImageProgressView coverView;
        public final ImageView freeImageView;
        public final TextView headingView;
        public final TextView dateView;
        public final CustomTextView textView;

        public IssueHolder(ClickableRecyclerAdapter adapter, ViewGroup parent) {
            super(adapter, LayoutInflater.from(SearchResultsFragment.this.getContext())
                    .inflate(R.layout.item_found_issue, parent, false));
            coverView = ButterKnife.findById(itemView, R.id.issue_cover_view);
            freeImageView = ButterKnife.findById(itemView, R.id.free_image_view);
            headingView = ButterKnife.findById(itemView, R.id.issue_heading);
            dateView = ButterKnife.findById(itemView, R.id.date_and_number_text_view);
            textView = ButterKnife.findById(itemView, R.id.issue_text);
            textView.setEllipsizeOverflow(true);
        }

        @Override
        public void bind(SearchItem model) {
            String image = ImageObject.getProperImage(model.image);
            Log.e("SearchResults", "proper: " + image);
            coverView.setImageURI(image);
            headingView.setText(highlight(model.title, GREEN));
            dateView.setText(IssueObject.getNumAndDate(model.issueNumber, model.issueDate,
                    MagazineObject.Periodicity.getPeriodicity(model.periodicity), -1));
            textView.setText(highlight(model.content, GREEN));
            // Whether the free badge shows depends on global profile and subscription state read
            // on each bind, not only on the item itself.
            int models = FensazoProfileObject.getDistributionModel();
            // distribution model 2 shows the free badge by profile status instead of subscription state
            freeImageView.setVisibility((models == 2) ?
                    ((model.free == IssueObject.FREE && FensazoProfileObject.getStatus() == FensazoTokenObject.USER_STATUS_INACTIVE) ? View.VISIBLE : View.GONE) :
                    (((FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive())
                            && model.free == IssueObject.FREE) ? View.VISIBLE : View.GONE));

        }
    }

    public class ArticleHolder extends ClickableViewHolder<SearchItem> {

        public final TextView dateView;
        public final TextView magazineNameView;
        public final TextView categoryView;
        public final TextView headingView;
        public final TextView textView;

        public ArticleHolder(ClickableRecyclerAdapter adapter, ViewGroup parent) {
            super(adapter, LayoutInflater.from(SearchResultsFragment.this.getContext())
                    .inflate(R.layout.item_found_article, parent, false));
            dateView = ButterKnife.findById(itemView, R.id.date_and_number_text_view);
            magazineNameView = ButterKnife.findById(itemView, R.id.magazine_name);
            categoryView = ButterKnife.findById(itemView, R.id.category_name);
            headingView = ButterKnife.findById(itemView, R.id.article_heading);
            textView = ButterKnife.findById(itemView, R.id.article_text);
            // Lazily filled on first use; later holders and later fragments reuse the drawable
            // loaded then.
            if (freeDrawable == null) {
                freeDrawable = ContextCompat.getDrawable(SearchResultsFragment.this.getContext(), R.drawable.free);
            }
        }

        @Override
        public void bind(SearchItem model) {
            dateView.setText(IssueObject.getNumAndDate(model.issueNumber, model.issueDate, null, 1));
            // only the first category is shown
            Iterator<String> iterator = model.categories.iterator();
            CategoryObject category;
            // Only the first id is looked up; if it has no matching category, the label is hidden
            // rather than trying later ids.
            if (iterator.hasNext() && (category = CategoryObject.findById(iterator.next())) != null) {
                categoryView.setVisibility(View.VISIBLE);
                categoryView.setText(category.name);
            } else {
                categoryView.setVisibility(View.GONE);
            }
            magazineNameView.setText(model.magazineName);
            headingView.setText(highlight(model.title, GREEN));
            textView.setText(highlight(model.content, GREEN));
            // Unlike IssueHolder there is no distribution-model branch. An article is marked free
            // when it is free and the user either skips auth or has no active subscription.
            boolean free = (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive())
                    && model.free == IssueObject.FREE;
            // The badge sits at the end of the magazine name; passing null clears it when a
            // recycled holder shows a non-free article.
            magazineNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, free ? freeDrawable : null, null);
        }
    }

    public class ArticlesAdapter extends ClickableListAdapter<ArticleHolder, SearchItem> {

        public ArticlesAdapter(List<SearchItem> list) {
            super(list);
        }

        @Override
        public ArticleHolder onCreateViewHolder(ViewGroup parent, int p) {
            return new ArticleHolder(this, parent);
        }

        @Override
        public void onItemClick(ArticleHolder holder) {
            showProgress();
            // Same position lookup as the issues adapter, but over articleResults; both the
            // article id and its issue id are passed on.
            SearchItem model = articleResults.get(resultsRecyclerView.getChildAdapterPosition(holder.itemView));
            MainActivity.showArticle(model.id, model.issueId, getBaseActivity());
            getAnalyticsStrategy().foundArticle(model.id);
            itemOpened = true;
        }

        @Override
        public boolean onLongItemClick(ArticleHolder holder) {
            onItemClick(holder);
            return false;
        }

    }

    /**
     * Delegates to buildHighlight, which does all of the work.
     */
    public static CharSequence highlight(String text, int color) {
        return buildHighlight(text, color);
    }

    // Removes the \u0488 / \u0489 markers and colors the text between each pair.
    public static CharSequence buildHighlight(String text, int color) {
        SpannableString ss = new SpannableString(text.replace("\u0488", "")
                                                     .replace("\u0489", ""));
        int end = 0;
        int i = 0;
        try {
            // Each search for the next open marker starts at the previous close marker. A missing
            // close marker ends the loop and leaves that open marker's text unhighlighted.
            while (text.indexOf("\u0488", end) >= 0) {
                int start = text.indexOf("\u0488", end);
                end = text.indexOf("\u0489", start + 1);
                if (start < 0 || end < 0) {
                    break;
                }
                // Each earlier pair removed two characters, so offsets shift left by 2*i. The open
                // marker's index becomes the span start and the close marker's index is one past
                // the span end. Example with open O and close C in aObcCdOeC: the first pair gives
                // start 1, end 4, span 1 to 3 over bc in abcde. The second gives start 6, end 8,
                // span 4 to 5 over e.
                ss.setSpan(new BackgroundColorSpan(color), start - i - i, end - i - i - 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i++;
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e("SearchResultsFragment", ".highlight", e);
        }
        return ss;
    }
}
