/*
 * ButterKnife binder for BookmarksLayout: bind looks up three required views by id in the source,
 * casts them into the target's fields, and returns an unbinder that nulls those same fields once.
 */
package ru.fensazo.android.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class BookmarksLayout$$ViewBinder<T extends BookmarksLayout> implements ViewBinder<T> {

  public InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.bookmarked_issues_layout, "field 'issuesListLayout'");
    target.issuesListLayout = finder.castView(view, R.id.bookmarked_issues_layout, "field 'issuesListLayout'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.delete_bookmarks_text_view, "field 'deleteBookmarks'");
    target.deleteBookmarks = finder.castView(view, R.id.delete_bookmarks_text_view, "field 'deleteBookmarks'");
    return unbinder;
  }

  /**
   * Holds the target until unbind; after the first unbind the reference is null, so a second call
   * throws instead of clearing again.
   */
  public static class InnerUnbinder<T extends BookmarksLayout> implements Unbinder {
    public T target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the three fields bind assigns; both methods must change together when a view
     * is added.
     */
    public void unbind(T target) {
      target.issuesListLayout = null;
      target.recyclerView = null;
      target.deleteBookmarks = null;
    }
  }
}
