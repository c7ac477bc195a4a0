/*
 * Binds the reader fragment's view fields to views found by id and wires two click handlers, then
 * returns an unbinder that undoes the binding. bind looks up each required view through the
 * Finder, casts it where the field has a specific type, and assigns it to the target. For the
 * article-mode and TTS buttons it also stores the view in the unbinder and attaches a debounced
 * listener that calls the fragment's toggle method. unbind is meant to run once per bind: it
 * removes the stored listeners, nulls every bound field, then drops the target so a second call
 * throws.
 */
package ru.fensazo.android.fragment.reader;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ru.fensazo.android.R;
import ru.fensazo.android.view.PDFViewPager;
import ru.fensazo.android.view.SelectableImageButton;

public final class ReaderFragment$$ViewBinder<T extends ru.fensazo.android.fragment.reader.ReaderFragment> implements ViewBinder<T> {
  /**
   * Every lookup is required, so a layout without any one of these ids makes findRequiredView
   * throw with the given description instead of leaving a null field.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.article_mode_back, "field 'articleModeBack'");
    target.articleModeBack = view;
    view = finder.findRequiredView(source, R.id.article_mode, "field 'articleMode' and method 'toggleArticleMode'");
    target.articleMode = finder.castView(view, R.id.article_mode, "field 'articleMode'");
    // Kept so that unbind can remove the listener from the same view it was attached to.
    unbinder.articleModeView = view;
    // DebouncingOnClickListener drops clicks that follow too quickly, so a double tap toggles
    // article mode only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toggleArticleMode();
      }
    });
    view = finder.findRequiredView(source, R.id.tts_mode, "field 'ttsMode' and method 'toggleTTSMode'");
    target.ttsMode = finder.castView(view, R.id.tts_mode, "field 'ttsMode'");
    unbinder.ttsModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toggleTTSMode();
      }
    });
    // The drawer_layout id is the view assigned to the sliding panel field, cast to the field's
    // declared panel type.
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'bottomToolbarLayout'");
    target.bottomToolbarLayout = finder.castView(view, R.id.drawer_layout, "field 'bottomToolbarLayout'");
    view = finder.findRequiredView(source, R.id.bottom_drawer, "field 'bottomToolbarPanel'");
    target.bottomToolbarPanel = view;
    view = finder.findRequiredView(source, R.id.previews, "field 'previews'");
    target.previews = finder.castView(view, R.id.previews, "field 'previews'");
    view = finder.findRequiredView(source, R.id.indicator, "field 'indicator'");
    target.indicator = finder.castView(view, R.id.indicator, "field 'indicator'");
    view = finder.findRequiredView(source, R.id.expand, "field 'expand'");
    target.expand = finder.castView(view, R.id.expand, "field 'expand'");
    view = finder.findRequiredView(source, R.id.left_drawer, "field 'leftDrawer'");
    target.leftDrawer = finder.castView(view, R.id.left_drawer, "field 'leftDrawer'");
    view = finder.findRequiredView(source, R.id.drawer_list, "field 'tocList'");
    target.tocList = finder.castView(view, R.id.drawer_list, "field 'tocList'");
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    return unbinder;
  }

  /**
   * Holds the target and the two views that carry listeners, so unbind can detach them and release
   * the fragment's references.
   */
  public static final class InnerUnbinder<T extends ru.fensazo.android.fragment.reader.ReaderFragment> implements Unbinder {
    public T target;

    public View articleModeView;

    public View ttsModeView;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // A null target means unbind already ran for this binding, so a repeated call fails rather
      // than working on stale views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.toolbar = null;
      target.articleModeBack = null;

      // The listener is removed before the reference is nulled, because the stored view is the
      // only handle to it here.
      articleModeView.setOnClickListener(null);
      articleModeView = null;
      target.articleMode = null;

      ttsModeView.setOnClickListener(null);
      ttsModeView = null;
      target.ttsMode = null;
      target.bottomToolbarLayout = null;
      target.bottomToolbarPanel = null;
      target.previews = null;
      target.indicator = null;
      target.expand = null;
      target.leftDrawer = null;
      target.tocList = null;
      target.pager = null;

      // Nulling the target last is what marks the binding as cleared for the check at the top.
      this.target = null;
    }
  }
}
