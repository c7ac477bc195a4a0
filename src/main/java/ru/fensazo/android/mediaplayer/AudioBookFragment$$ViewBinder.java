/*
 * Connects AudioBookFragment's view fields to its layout and clears them again. bind looks up each
 * view by id in the source, casts it to the field's type and stores it on the target. It returns
 * an InnerUnbinder that holds the target, and unbind later nulls the same four fields and drops
 * the target, so it can run only once.
 */
package ru.fensazo.android.mediaplayer;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ru.fensazo.android.R;

public final class AudioBookFragment$$ViewBinder<T extends AudioBookFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    // findRequiredView fails with the given field description when the id is absent, so every one
    // of these views must exist in the inflated layout.
    target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.bottomToolbarLayout = (SlidingUpPanelLayout) finder.castView((View) finder.findRequiredView(source, R.id.drawer_layout, "field 'bottomToolbarLayout'"), R.id.drawer_layout, "field 'bottomToolbarLayout'");
    target.bottomToolbarPanel = (View) finder.findRequiredView(source, R.id.bottom_drawer, "field 'bottomToolbarPanel'");
    target.previews = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.previews, "field 'previews'"), R.id.previews, "field 'previews'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends AudioBookFragment> implements Unbinder {
    public AudioBookFragment target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target.bottomToolbarLayout = null;
      target.bottomToolbarPanel = null;
      target.previews = null;
      this.target = null;
    }
  }
}
