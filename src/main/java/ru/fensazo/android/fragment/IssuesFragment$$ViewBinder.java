/*
 * Binds the views of the issues fragment's layout to the fragment's fields and wires its buttons
 * to its click handlers, returning an unbinder that undoes both. bind looks up each id in source
 * through the Finder, casts the view to the field's type and stores it on target. For each view
 * that gets a click listener, bind also records the view in InnerUnbinder, so unbind can remove
 * that listener later. bind must run before unbind, and unbind can run only once per binding.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomTextView;

public final class IssuesFragment$$ViewBinder<T extends IssuesFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> viewBinding = new InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, R.id.issues_lists, "field 'issuesList'");
    target.issuesList = (ViewPager) finder.castView(view, R.id.issues_lists, "field 'issuesList'");
    view = finder.findRequiredView(source, R.id.categories_recycler_view, "field 'recyclerView'");
    target.recyclerView = (RecyclerView) finder.castView(view, R.id.categories_recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
    // dialogLayout is declared as a plain View, so no castView step is needed.
    view = finder.findRequiredView(source, R.id.dialog_layout, "field 'dialogLayout' and method 'onCancelClick'");
    target.dialogLayout = view;
    // The view is kept on the unbinder so unbind can detach this listener without looking the view
    // up again.
    viewBinding.dialogLayoutView = view;
    // Clicks on the overlay itself run the same handler as the cancel button, so tapping outside
    // the buttons closes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    view = finder.findRequiredView(source, R.id.download_button, "field 'downloadButton' and method 'onDownloadClick'");
    target.downloadButton = (CustomButton) finder.castView(view, R.id.download_button, "field 'downloadButton'");
    viewBinding.downloadButtonView = view;
    // DebouncingOnClickListener passes a click to doClick and drops rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDownloadClick();
      }
    });
    view = finder.findRequiredView(source, R.id.cancel_download_button, "field 'cancelDownloadButton' and method 'onCancelDownloadClick'");
    target.cancelDownloadButton = (CustomButton) finder.castView(view, R.id.cancel_download_button, "field 'cancelDownloadButton'");
    viewBinding.cancelDownloadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelDownloadClick();
      }
    });
    view = finder.findRequiredView(source, R.id.remove_button, "field 'removeButton' and method 'onRemoveStoredClick'");
    target.removeButton = (CustomButton) finder.castView(view, R.id.remove_button, "field 'removeButton'");
    viewBinding.removeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveStoredClick();
      }
    });
    view = finder.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'onCancelClick'");
    target.cancelButton = (CustomButton) finder.castView(view, R.id.cancel_button, "field 'cancelButton'");
    viewBinding.cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    view = finder.findRequiredView(source, R.id.unfavourite_button, "field 'unfavButton' and method 'onUnfavClick'");
    target.unfavButton = (CustomButton) finder.castView(view, R.id.unfavourite_button, "field 'unfavButton'");
    viewBinding.unfavButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUnfavClick();
      }
    });
    view = finder.findRequiredView(source, R.id.favourite_button, "field 'favButton' and method 'onFavClick'");
    target.favButton = (CustomButton) finder.castView(view, R.id.favourite_button, "field 'favButton'");
    viewBinding.favButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFavClick();
      }
    });
    // priceLayout and price get no listener, so the unbinder keeps no view for them and only nulls
    // their fields.
    view = finder.findRequiredView(source, R.id.price_layout, "field 'priceLayout'");
    target.priceLayout = (FrameLayout) finder.castView(view, R.id.price_layout, "field 'priceLayout'");
    view = finder.findRequiredView(source, R.id.price, "field 'price'");
    target.price = (CustomTextView) finder.castView(view, R.id.price, "field 'price'");
    return viewBinding;
  }

  /**
   * Holds the target plus every view given a listener in bind; these seven views are the ones
   * unbind must detach.
   */
  public static final class InnerUnbinder<T extends IssuesFragment> implements Unbinder {
    public IssuesFragment target;

    public View dialogLayoutView;

    public View downloadButtonView;

    public View cancelDownloadButtonView;

    public View removeButtonView;

    public View cancelButtonView;

    public View unfavButtonView;

    public View favButtonView;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled at the end of the first unbind, so a second call fails here instead of
      // hitting null fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.issuesList = null;
      target.recyclerView = null;
      target.toolbar = null;
      // Listeners are removed before the fields are nulled because each anonymous listener refers
      // to target and would keep the fragment reachable from its view.
      dialogLayoutView.setOnClickListener(null);
      target.dialogLayout = null;
      downloadButtonView.setOnClickListener(null);
      target.downloadButton = null;
      cancelDownloadButtonView.setOnClickListener(null);
      target.cancelDownloadButton = null;
      removeButtonView.setOnClickListener(null);
      target.removeButton = null;
      cancelButtonView.setOnClickListener(null);
      target.cancelButton = null;
      unfavButtonView.setOnClickListener(null);
      target.unfavButton = null;
      favButtonView.setOnClickListener(null);
      target.favButton = null;
      target.priceLayout = null;
      target.price = null;
      // Clearing target marks this binding as used.
      target = null;
    }
  }
}
