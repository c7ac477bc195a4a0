/*
 * Binds ParceiroSelectFragment's view fields to views looked up by id in the inflated layout, and
 * routes taps on the back image to the fragment's backImageView(). bind stores each required view
 * on the target and returns an InnerUnbinder that keeps the target and the clickable view. A later
 * unbind detaches the click listener and nulls every bound field, so bind must come first and
 * unbind may run only once.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.google.android.material.textfield.TextInputEditText;

import ru.fensazo.android.R;

public class ParceiroSelectFragment$$ViewBinder<T extends ParceiroSelectFragment> implements ViewBinder<T> {
  @CallSuper
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // createUnbinder is public and non-final, so a subclass of this binder can supply its own
    // InnerUnbinder subclass.
    ParceiroSelectFragment$$ViewBinder.InnerUnbinder unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.partnersLayout, "field 'partnersLayout'");
    target.partnersLayout = finder.castView(view, R.id.partnersLayout, "field 'partnersLayout'");
    view = finder.findRequiredView(source, R.id.back_image_view, "field 'back_image_view' and method 'backImageView'");
    target.back_image_view = finder.castView(view, R.id.back_image_view, "field 'back_image_view'");
    // The unbinder keeps this view so unbind can remove the listener after target.back_image_view
    // has been cleared.
    unbinder.backImageView = view;
    // The debouncing listener ignores a second tap that arrives before the first one has been
    // handled, so backImageView is not run twice by a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.backImageView();
      }
    });
    view = finder.findRequiredView(source, R.id.searchPartners, "field 'searchPartners'");
    target.searchPartners = finder.castView(view, R.id.searchPartners, "field 'searchPartners'");
    view = finder.findRequiredView(source, R.id.partnersList, "field 'partnersList'");
    target.partnersList = finder.castView(view, R.id.partnersList, "field 'partnersList'");
    return unbinder;
  }

  public ParceiroSelectFragment$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
    return new ParceiroSelectFragment$$ViewBinder.InnerUnbinder<T>(target);
  }

  public static class InnerUnbinder<T extends ParceiroSelectFragment> implements Unbinder {
    public T target;

    public View backImageView;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @CallSuper
    @Override
    public final void unbind() {
      // A second unbind finds target already null and throws instead of clearing fields twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    public void unbind(T target) {
      target.partnersLayout = null;
      // Removing the listener drops the anonymous class that captured target, so the view no
      // longer refers to the fragment.
      backImageView.setOnClickListener(null);
      target.back_image_view = null;
      target.searchPartners = null;
      target.partnersList = null;
    }
  }
}
