/*
 * Binds the three views of an articles fragment and hands back an unbinder that clears them. bind
 * looks up each id in the source through the Finder, which fails when a view is absent, then casts
 * it and writes it into the target field. The returned InnerUnbinder holds the target until unbind
 * sets the three fields and its own reference to null. Calling unbind a second time throws.
 */
package ru.fensazo.android.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.SlidingTabLayout;

public final class ArticlesFragment$$ViewBinder<T extends ArticlesFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    // The description string names the field in the error the Finder raises when this id is
    // missing or has the wrong type.
    view = (View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = (View) finder.findRequiredView(source, R.id.view_pager, "field 'viewPager'");
    target.viewPager = (ViewPager) finder.castView(view, R.id.view_pager, "field 'viewPager'");
    view = (View) finder.findRequiredView(source, R.id.sliding_tab_layout, "field 'slidingTabLayout'");
    target.slidingTabLayout = (SlidingTabLayout) finder.castView(view, R.id.sliding_tab_layout, "field 'slidingTabLayout'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends ArticlesFragment> implements Unbinder {
    public ArticlesFragment target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      ArticlesFragment target = this.target;
      // A null target means unbind already ran, so a second call fails at once instead of silently
      // doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target.viewPager = null;
      target.slidingTabLayout = null;
      this.target = null;
    }
  }
}
