/*
 * Binds the promo field of a PromoViewHolder. bind finds the required view with id R.id.promo in
 * the source, casts it, stores it in the target and returns an unbinder. The unbinder's unbind
 * clears that field and drops its target, so a second unbind throws IllegalStateException.
 */
package ru.fensazo.android.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class PromoViewHolder$$ViewBinder<T extends PromoViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.promo, "field 'promo'");
    target.promo = finder.castView(view, R.id.promo, "field 'promo'");
    return unbinder;
  }

  public InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  public static class InnerUnbinder<T extends PromoViewHolder> implements Unbinder {
    public T target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    public void unbind(T target) {
      target.promo = null;
    }
  }
}
