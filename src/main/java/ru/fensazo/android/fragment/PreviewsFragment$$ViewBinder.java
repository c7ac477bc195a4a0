/*
 * Binds PreviewsFragment's toolbar, pager and dot-row fields to views found by id, and returns an
 * unbinder that nulls them again. The unbinder keeps the target until unbind, and a second unbind
 * throws.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public final class PreviewsFragment$$ViewBinder<T extends PreviewsFragment> implements ViewBinder<T> {
  @CallSuper
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    // The view with id circles is stored in the field circlesLayout, so the id and the field name
    // differ.
    view = finder.findRequiredView(source, R.id.circles, "field 'circlesLayout'");
    target.circlesLayout = finder.castView(view, R.id.circles, "field 'circlesLayout'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends PreviewsFragment> implements Unbinder {
    public T target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @CallSuper
    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // Fields are cleared through a local copy, and target is set to null last, so a repeated
      // call hits the check above.
      T target = this.target;
      target.toolbar = null;
      target.pager = null;
      target.circlesLayout = null;
      this.target = null;
    }
  }
}
