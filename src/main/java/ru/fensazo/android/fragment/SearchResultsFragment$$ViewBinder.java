/*
 * Wires a SearchResultsFragment to its layout. bind looks up each required view in the source,
 * casts it into the matching fragment field and attaches focus and click listeners that forward to
 * the fragment's handler methods. It also copies one colour and four strings from resources into
 * fields. Views that carry listeners are kept in an InnerUnbinder, which bind returns. Calling
 * unbind on it detaches those listeners and nulls the fragment's view fields, and it may run only
 * once per bind.
 */
package ru.fensazo.android.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

/**
 * The type parameter lets this binder serve SearchResultsFragment or any subclass of it, since
 * every field and method it touches is declared on that class.
 */
public final class SearchResultsFragment$$ViewBinder<T extends ru.fensazo.android.fragment.SearchResultsFragment>
        implements ViewBinder<T> {
    /**
     * Each lookup's description string goes into the error raised when the view is absent, so a
     * layout missing any of these ids fails here rather than leaving a null field. Context and
     * resources are taken from the same source after all views are bound.
     */
    @Override public Unbinder bind(Finder finder, final T target, Object source) {
    SearchResultsFragment$$ViewBinder.InnerUnbinder<T> unbinder = new SearchResultsFragment$$ViewBinder.InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, R.id.toolbars, "field 'toolbars'");
    target.toolbars = view;
    view = finder.findRequiredView(source, R.id.search_edit_text,
                            "field 'searchEditText' and method 'searchMore'");
    target.searchEditText = finder.castView(view, R.id.search_edit_text, "field 'searchEditText'");
    // The raw view is kept so unbind can still remove the focus listener after
    // target.searchEditText has been nulled.
    unbinder.focusView = view;
    // Both gaining and losing focus reach searchMore, which decides from the flag whether to act.
    view.setOnFocusChangeListener(
                            new View.OnFocusChangeListener() {
              @Override
              public void onFocusChange(View p0, boolean p1) {
                  target.searchMore(p0, p1);
              }
          });
    target.emptyViewArticles = finder.castView(
                            finder.findRequiredView(source, R.id.empty_view_articles,
                                    "field 'emptyViewArticles'"), R.id.empty_view_articles, "field 'emptyViewArticles'"
                    );
    target.emptyViewIssues = finder.castView(
                            finder.findRequiredView(source, R.id.empty_view_issues,
                                    "field 'emptyViewIssues'"), R.id.empty_view_issues, "field 'emptyViewIssues'"
                    );
    target.resultsRecyclerView = finder.castView(
                            finder.findRequiredView(source, R.id.results_recycler_view,
                                    "field 'resultsRecyclerView'"), R.id.results_recycler_view, "field 'resultsRecyclerView'"
                    );
    target.swipeRefreshLayout = finder.castView(
                            finder.findRequiredView(source, R.id.swipe_refresh,
                                    "field 'swipeRefreshLayout'"), R.id.swipe_refresh, "field 'swipeRefreshLayout'"
                    );
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
    target.tabs = view;
    view = finder.findRequiredView(source, R.id.articles_tab,
                            "field 'articlesTab' and method 'tabClick'");
    target.articlesTab = finder.castView(view, R.id.articles_tab, "field 'articlesTab'");
    unbinder.articlesTabView = view;
    // Both tabs route to the same tabClick, which tells them apart by the clicked view's id.
    view.setOnClickListener(
                            new DebouncingOnClickListener() {
              @Override
              public void doClick(View p0) {
                  target.tabClick(p0);
              }
          });
    view = finder.findRequiredView(source, R.id.issues_tab,
                            "field 'issuesTab' and method 'tabClick'");
    target.issuesTab = finder.castView(view, R.id.issues_tab, "field 'issuesTab'");
    unbinder.issuesTabView = view;
    view.setOnClickListener(
                            new DebouncingOnClickListener() {
              @Override
              public void doClick(View p0) {
                  target.tabClick(p0);
              }
          });
    // The clear and back buttons have no fragment fields, only listeners, so the unbinder holds
    // the only reference needed to detach them.
    view = finder.findRequiredView(source, R.id.clear_button, "method 'clear'");
    unbinder.clearButtonView = view;
    view.setOnClickListener(
                            new DebouncingOnClickListener() {
              @Override
              public void doClick(View p0) {
                  target.clear(p0);
              }
          });
    view = finder.findRequiredView(source, R.id.back_button, "method 'back'");
    unbinder.backButtonView = view;
    view.setOnClickListener(
                            new DebouncingOnClickListener() {
              @Override
              public void doClick(View p0) {
                  target.back();
              }
          });
    // The theme is passed to the colour lookup; the colour and the four strings set below are not
    // cleared by unbind.
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();
      target.GREEN = Utils.getColor(res, theme, R.color.highlight_search);
      target.ARTICLES = res.getString(R.string.articles_n);
      target.ISSUES = res.getString(R.string.issues_n);
      target.FONT_NORM = res.getString(R.string.font_avenir_next);
      target.FONT_BOLD = res.getString(R.string.font_avenir_next_demi);
    return unbinder;
  }


    /**
     * Holds the bound fragment and every view that received a listener, so the bindings can be
     * torn down exactly once.
     */
    public static final class InnerUnbinder<T extends ru.fensazo.android.fragment.SearchResultsFragment>
            implements Unbinder {
    /**
     * Non-null between bind and unbind; null marks that unbinding has already happened.
     */
    public SearchResultsFragment target;

        public View focusView;

        public View articlesTabView;

        public View issuesTabView;

        public View clearButtonView;

        public View backButtonView;

        public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind fails fast instead of dereferencing a null target. Listeners are removed
      // from the stored views and view fields are nulled, so the fragment stops receiving
      // callbacks and no longer holds the views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
          target.toolbars = null;
          focusView.setOnFocusChangeListener(null);
          target.searchEditText = null;
          target.emptyViewArticles = null;
          target.emptyViewIssues = null;
          target.resultsRecyclerView = null;
          target.swipeRefreshLayout = null;
          target.tabs = null;
          articlesTabView.setOnClickListener(null);
          target.articlesTab = null;
            issuesTabView.setOnClickListener(null);
            target.issuesTab = null;
            clearButtonView.setOnClickListener(null);
            backButtonView.setOnClickListener(null);
            this.target = null;
        }
  }
}
