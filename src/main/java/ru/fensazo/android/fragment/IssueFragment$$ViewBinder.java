/*
 * Binds each annotated view field of an IssueFragment to the view with the matching id inside
 * source, and attaches click handlers for the category name and the read button. bind returns an
 * InnerUnbinder that keeps the target and both clickable views. Its unbind reverses the work by
 * nulling every field set here and removing both click listeners. unbind may run only once per
 * bind, because it clears its own target and a second call throws.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.IssuesListLayout;

public final class IssueFragment$$ViewBinder<T extends IssueFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so the clickable views can be stored in it as they are found.
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    target.progress = finder.<CustomProgressBar>castView(finder.findRequiredView(source, R.id.progress_view, "field 'progress'"), R.id.progress_view, "field 'progress'");
    target.toolbar = finder.<Toolbar>castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.mainContentLayout = finder.<ScrollView>castView(finder.findRequiredView(source, R.id.main_content_layout, "field 'mainContentLayout'"), R.id.main_content_layout, "field 'mainContentLayout'");
    target.magazineName = finder.<CustomTextView>castView(finder.findRequiredView(source, R.id.magazine_name, "field 'magazineName'"), R.id.magazine_name, "field 'magazineName'");
    target.haveArticles = finder.<ImageView>castView(finder.findRequiredView(source, R.id.have_articles_icon, "field 'haveArticles'"), R.id.have_articles_icon, "field 'haveArticles'");
    target.dateNumText = finder.<CustomTextView>castView(finder.findRequiredView(source, R.id.date_and_number_text_view, "field 'dateNumText'"), R.id.date_and_number_text_view, "field 'dateNumText'");
    View view;
    // The category view is both a field and a click target, so it is looked up once and kept in a
    // local for both uses.
    view = finder.findRequiredView(source, R.id.category_name, "field 'categoryName' and method 'goToCategory'");
    target.categoryName = finder.<CustomTextView>castView(view, R.id.category_name, "field 'categoryName'");
    // Kept so unbind can remove this listener later.
    unbinder.view1 = view;
    // DebouncingOnClickListener ignores a further click that arrives before the previous one has
    // been handled, so a quick double tap runs goToCategory once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.goToCategory();
      }
    });
    target.categoryIcon = finder.<ImageView>castView(finder.findRequiredView(source, R.id.cat_icon, "field 'categoryIcon'"), R.id.cat_icon, "field 'categoryIcon'");
    target.pager = finder.<ViewPager>castView(finder.findRequiredView(source, R.id.pager, "field 'pager'"), R.id.pager, "field 'pager'");
    target.circlesLayout = finder.<LinearLayout>castView(finder.findRequiredView(source, R.id.circles, "field 'circlesLayout'"), R.id.circles, "field 'circlesLayout'");
    target.descTextView = finder.<CustomTextView>castView(finder.findRequiredView(source, R.id.description_text_view, "field 'descTextView'"), R.id.description_text_view, "field 'descTextView'");
    target.commentsTextView = finder.<CustomTextView>castView(finder.findRequiredView(source, R.id.comments_text_view, "field 'commentsTextView'"), R.id.comments_text_view, "field 'commentsTextView'");
    target.commentButton = finder.<CustomButton>castView(finder.findRequiredView(source, R.id.commentButton, "field 'commentButton'"), R.id.commentButton, "field 'commentButton'");
    target.otherLayout = finder.<IssuesListLayout>castView(finder.findRequiredView(source, R.id.other_issues_layout, "field 'otherLayout'"), R.id.other_issues_layout, "field 'otherLayout'");
    target.recommendedLayout = finder.<IssuesListLayout>castView(finder.findRequiredView(source, R.id.recommended_issues_layout, "field 'recommendedLayout'"), R.id.recommended_issues_layout, "field 'recommendedLayout'");
    target.swipeRefresh = finder.<SwipeRefreshLayout>castView(finder.findRequiredView(source, R.id.swipe_refresh, "field 'swipeRefresh'"), R.id.swipe_refresh, "field 'swipeRefresh'");
    View view1;
    // Same pattern as the category view: one lookup serves readButton and the onReadClick handler,
    // and the view is saved as view2 for unbind.
    view1 = finder.findRequiredView(source, R.id.button_read, "field 'readButton' and method 'onReadClick'");
    target.readButton = finder.<Button>castView(view1, R.id.button_read, "field 'readButton'");
    unbinder.view2 = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onReadClick();
      }
    });
    target.issueDownloadProgress = finder.<ViewGroup>castView(finder.findRequiredView(source, R.id.issue_download_progress, "field 'issueDownloadProgress'"), R.id.issue_download_progress, "field 'issueDownloadProgress'");
    target.issueRatingBar = finder.<MaterialRatingBar>castView(finder.findRequiredView(source, R.id.issue_rating, "field 'issueRatingBar'"), R.id.issue_rating, "field 'issueRatingBar'");
    return unbinder;
  }

  /**
   * Holds what unbind needs: the target whose fields are cleared and the two views whose click
   * listeners must be removed.
   */
  public static final class InnerUnbinder<T extends IssueFragment> implements Unbinder {
    /**
     * Set to null at the end of unbind and used as the marker that bindings are already cleared.
     */
    public T target;

    public View view1;

    public View view2;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // A second unbind stops here instead of touching the views again.
      if (target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }

      target.progress = null;
      target.toolbar = null;
      target.mainContentLayout = null;
      target.magazineName = null;
      target.haveArticles = null;
      target.dateNumText = null;
      // Removing the listener drops the anonymous class that refers to target, so the view no
      // longer reaches the fragment through it.
      view1.setOnClickListener(null);
      target.categoryName = null;
      target.categoryIcon = null;
      target.pager = null;
      target.circlesLayout = null;
      target.descTextView = null;
      target.commentsTextView = null;
      target.commentButton = null;
      target.otherLayout = null;
      target.recommendedLayout = null;
      target.swipeRefresh = null;
      view2.setOnClickListener(null);
      target.readButton = null;
      target.issueDownloadProgress = null;
      target.issueRatingBar = null;

      // Cleared last, so the check above catches any later call.
      this.target = null;
    }
  }
}
