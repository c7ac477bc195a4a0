/*
 * Binds HelpFragment's page-indicator layout and ViewPager, and returns an unbinder that clears
 * both fields. Each view is required, so a layout missing either id fails at bind time. The
 * unbinder throws if it is used twice.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public final class HelpFragment$$ViewBinder<T extends HelpFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, R.id.circles, "field 'mCirclesLayout'");
    target.mCirclesLayout = finder.castView(view, R.id.circles, "field 'mCirclesLayout'");
    view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.pager, "field 'mPager'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends HelpFragment> implements Unbinder {
    public T target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // After this the fragment no longer references either view.
      target.mCirclesLayout = null;
      target.mPager = null;

      this.target = null;
    }
  }
}
