/*
 * Generated binding code for MainFragment: bind looks up the toolbar and swipe-refresh views in
 * the source and assigns them to the fragment's fields. It then returns an unbinder that later
 * clears those same two fields.
 */
package ru.fensazo.android.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MainFragment$$ViewBinder<T extends ru.fensazo.android.fragment.MainFragment> implements ViewBinder<T> {
  /**
   * findRequiredView fails if an id is absent from the source, so both views must exist in the
   * inflated layout. castView converts each view to the type of the field it is assigned to.
   */
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, ru.fensazo.android.R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, ru.fensazo.android.R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, ru.fensazo.android.R.id.swipe_refresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, ru.fensazo.android.R.id.swipe_refresh, "field 'swipeRefreshLayout'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends ru.fensazo.android.fragment.MainFragment> implements Unbinder {
    public MainFragment target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      MainFragment target = this.target;
      // A second unbind call throws, because the first call set target to null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target.swipeRefreshLayout = null;
      this.target = null;
    }
  }
}
