/*
 * Binds BrowserFragment's toolbar and embedded WebView from the inflated layout, and returns an
 * unbinder that clears both fields again. Binding must happen before the fragment touches either
 * view.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public final class BrowserFragment$$ViewBinder<T extends BrowserFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    // findRequiredView fails when the id is absent, so a layout without the toolbar or the WebView
    // stops binding at this point.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.webViewEmbedded, "field 'webView'");
    target.webView = finder.castView(view, R.id.webViewEmbedded, "field 'webView'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends BrowserFragment> implements Unbinder {
    public T target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // The first unbind nulls target, so a second call throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.toolbar = null;
      target.webView = null;

      this.target = null;
    }
  }
}
