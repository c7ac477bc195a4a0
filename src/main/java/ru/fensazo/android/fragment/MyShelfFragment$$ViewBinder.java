/*
 * Binds the four views of a MyShelfFragment into its fields and returns an unbinder that clears
 * those same fields later. bind finds each view by resource id through the Finder, fails if it is
 * missing, and casts it to the field's type. The returned InnerUnbinder keeps the fragment so that
 * unbind can null the fields.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public final class MyShelfFragment$$ViewBinder<T extends MyShelfFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder only keeps the target here; the fields it clears are assigned on the lines that
    // follow.
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    target.tabsRecyclerView = finder.castView((View) finder.findRequiredView(source, R.id.tabs_recycler_view, "field 'tabsRecyclerView'"), R.id.tabs_recycler_view, "field 'tabsRecyclerView'");
    target.contentViewPager = finder.castView((View) finder.findRequiredView(source, R.id.content_view_pager, "field 'contentViewPager'"), R.id.content_view_pager, "field 'contentViewPager'");
    target.contentLayout = finder.castView((View) finder.findRequiredView(source, R.id.content_frame_layout, "field 'contentLayout'"), R.id.content_frame_layout, "field 'contentLayout'");
    target.toolbar = finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends MyShelfFragment> implements Unbinder {
    public MyShelfFragment fragment;

    public InnerUnbinder(T target) {
      fragment = target;
    }

    @Override
    public final void unbind() {
      // fragment is nulled at the end of the first call, so any second unbind throws instead of
      // silently doing nothing.
      if (fragment == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }
      fragment.tabsRecyclerView = null;
      fragment.contentViewPager = null;
      fragment.contentLayout = null;
      fragment.toolbar = null;

      fragment = null;
    }
  }
}
