/*
 * Binds CategoriesFragment's RecyclerView, background image and tick button, and routes
 * tick-button clicks to onTickClick. The unbinder keeps the tick button so that it can remove the
 * click listener later. Its work is split so that a subclass can override createUnbinder or
 * unbind(T).
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class CategoriesFragment$$ViewBinder<T extends CategoriesFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.bkgImage, "field 'bkgImage'");
    target.bkgImage = finder.castView(view, R.id.bkgImage, "field 'bkgImage'");
    // The tick button is stored in two places: in the fragment and in unbinder.view1. unbind uses
    // view1 to clear the listener.
    view = finder.findRequiredView(source, R.id.tick_button, "field 'tickButton' and method 'onTickClick'");
    target.tickButton = view;
    unbinder.view1 = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so one tap does not start several
    // updates.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTickClick();
      }
    });
    return unbinder;
  }

  public InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  public static class InnerUnbinder<T extends CategoriesFragment> implements Unbinder {
    public T target;

    public View view1;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // The fields are cleared in the overridable unbind(T). target is nulled afterwards, so a
      // second call throws.
      unbind(target);
      this.target = null;
    }

    public void unbind(T target) {
      target.recyclerView = null;
      target.bkgImage = null;

      view1.setOnClickListener(null);
      target.tickButton = null;

    }
  }
}
