/*
 * Attaches the article fragment's fields to views found in a layout source and returns an Unbinder
 * that later clears them. bind looks up the web view, the web scroll view and the scroll view as
 * required views. It looks up the date, category and magazine-name text views as optional, so
 * those fields may end up null. When the magazine-name view exists, it gets a debounced click
 * listener that calls target.back(). The unbinder keeps that view so it can detach the listener.
 * unbind can run only once per bind.
 */
package ru.fensazo.android.fragment.reader;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.util.VideoEnabledWebView;
import ru.fensazo.android.view.WebScrollView;

public final class ReaderArticleFragment$$ViewBinder<T extends ReaderArticleFragment> implements ViewBinder<T> {

  /**
   * Simple implementation of {@link Unbinder} that just implements the {@code unbind()} method.
   */
  public static final class InnerUnbinder<T extends ReaderArticleFragment> implements Unbinder {
    /**
     * Set only when the magazine-name view was found, so unbind knows whether there is a listener
     * to detach; otherwise it stays null.
     */
    public View magazineName;

    public T target;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target is nulled at the end of unbind, so a second call lands here and throws instead of
      // clearing fields twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.wv = null;

      target.wsv = null;

      target.scrollView = null;

      target.dateAndNumberTextView = null;

      target.categoryName = null;

      // Detaching the listener drops the anonymous listener's reference to target, so the clicked
      // view no longer holds the fragment.
      if (magazineName != null) {
        magazineName.setOnClickListener(null);
      }

      target.magazineName = null;

      this.target = null;
    }
  }

  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);

    View view;
    target.wv = finder.castView((View) finder.findRequiredView(source, R.id.webView, "field 'wv'"), R.id.webView, "field 'wv'");
    target.wsv = finder.castView((View) finder.findRequiredView(source, R.id.webScrollView, "field 'wsv'"), R.id.webScrollView, "field 'wsv'");
    target.scrollView = finder.castView((View) finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'"), R.id.scroll_view, "field 'scrollView'");
    // Optional lookups pass no description, so a layout without this view yields a null field
    // instead of a failed bind.
    target.dateAndNumberTextView = finder.castView((View) finder.findOptionalView(source, R.id.date_and_number_text_view, null), R.id.date_and_number_text_view, "field 'dateAndNumberTextView'");
    target.categoryName = finder.castView((View) finder.findOptionalView(source, R.id.category_name, null), R.id.category_name, "field 'categoryName'");
    view = (View) finder.findOptionalView(source, R.id.magazine_name, null);
    target.magazineName = finder.castView(view, R.id.magazine_name, "field 'magazineName'");
    // The listener and the unbinder's reference are set up only for a view that exists, which
    // matches the null check in unbind.
    if (view != null) {
      unbinder.magazineName = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.back();
        }
      });
    }
    return unbinder;
  }
}
