/*
 * Attaches the fragment's recyclerView field to the view with id recycler_view and returns an
 * InnerUnbinder that later clears it. bind must run before the field is used, and each binding can
 * be unbound only once.
 */
package ru.fensazo.android.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class ProfileCategoriesDialogFragment$$ViewBinder<T extends ProfileCategoriesDialogFragment> implements ViewBinder<T> {
  @NonNull
  @CallSuper
  @Override
  public Unbinder bind(@NonNull Finder finder, @NonNull T target, @Nullable Object source) {
    InnerUnbinder unbinder = createUnbinder(target);
    // findRequiredView fails if the id is absent from the source, and castView converts the found
    // view to the field's type; the quoted text names the field in those failures.
    target.recyclerView = finder.castView(finder.<View>findRequiredView(source, R.id.recycler_view, "field 'recyclerView'"), R.id.recycler_view, "field 'recyclerView'");
    return unbinder;
  }

  public InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  public static class InnerUnbinder<T extends ProfileCategoriesDialogFragment> implements Unbinder {
    public T target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @CallSuper
    @Override
    public final void unbind() {
      // A second unbind throws, because target is nulled at the end of the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    public void unbind(T target) {
      target.recyclerView = null;
    }
  }
}
