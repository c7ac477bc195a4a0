/*
 * Connects ProfileFragment's seven view fields to their layout ids and routes clicks from four
 * views to its methods through debouncing listeners. bind stores each clicked view in the
 * InnerUnbinder. Its unbind later nulls the fields and removes those listeners, so a finished view
 * no longer calls into the fragment. Every lookup is required, so a layout missing any of these
 * ids fails at bind.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public final class ProfileFragment$$ViewBinder<T extends ru.fensazo.android.fragment.ProfileFragment> implements ViewBinder<T> {
  @NonNull
  @Override
  public Unbinder bind(@NonNull Finder finder, @NonNull T target, @Nullable Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    target.interestingCatsView = finder.castView(finder.<View>findRequiredView(source, R.id.profile_interesting_count, "field 'interestingCatsView'"), R.id.profile_interesting_count, "field 'interestingCatsView'");
    target.versionApp = finder.castView(finder.<View>findRequiredView(source, R.id.version, "field 'versionApp'"), R.id.version, "field 'versionApp'");
    target.wifiSwitch = finder.castView(finder.<View>findRequiredView(source, R.id.only_wifi_switch, "field 'wifiSwitch'"), R.id.only_wifi_switch, "field 'wifiSwitch'");
    target.pushNotifSwitch = finder.castView(finder.<View>findRequiredView(source, R.id.push_notifications_switch, "field 'pushNotifSwitch'"), R.id.push_notifications_switch, "field 'pushNotifSwitch'");
    target.subscriptionStatus = finder.castView(finder.<View>findRequiredView(source, R.id.profile_subscription_status, "field 'subscriptionStatus'"), R.id.profile_subscription_status, "field 'subscriptionStatus'");
    // The cancel view is both a field and a click source, so one lookup serves both and its
    // message names both uses.
    view = finder.findRequiredView(source, R.id.profile_cancel, "field 'burger' and method 'back'");
    target.burger = finder.castView(view, R.id.profile_cancel, "field 'burger'");
    // Kept so that unbind can remove the listener; the three click views below are stored for the
    // same reason.
    unbinder.burgerView = view;
    // DebouncingOnClickListener drops a click that comes right after another, so a double tap
    // calls back() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
    // scrollView is a plain View, so no cast is needed.
    target.scrollView = finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
    view = finder.findRequiredView(source, R.id.categories_layout, "method 'categoriesClick'");
    unbinder.categoriesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.categoriesClick();
      }
    });
    view = finder.findRequiredView(source, R.id.profile_push_notifications, "method 'toggleSwitch'");
    unbinder.pushNotificationsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam converts the clicked view to ViewGroup for toggleSwitch; the two setting rows
        // share that method, which tells them apart by id.
        target.toggleSwitch(finder.<ViewGroup>castParam(p0, "doClick", 0, "toggleSwitch", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.profile_only_wifi, "method 'toggleSwitch'");
    unbinder.onlyWifiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleSwitch(finder.<ViewGroup>castParam(p0, "doClick", 0, "toggleSwitch", 0));
      }
    });
    return unbinder;
  }

  public static final class InnerUnbinder<T extends ru.fensazo.android.fragment.ProfileFragment> implements Unbinder {
    public T target;

    public View burgerView;

    public View categoriesView;

    public View pushNotificationsView;

    public View onlyWifiView;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Calling unbind twice throws, because target is cleared at the end of the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.interestingCatsView = null;
      target.versionApp = null;
      target.wifiSwitch = null;
      target.pushNotifSwitch = null;
      target.subscriptionStatus = null;
      target.burger = null;
      target.scrollView = null;

      // Listeners are removed through the stored views rather than the fields; the categories row
      // and the two setting rows have no field of their own.
      burgerView.setOnClickListener(null);
      categoriesView.setOnClickListener(null);
      pushNotificationsView.setOnClickListener(null);
      onlyWifiView.setOnClickListener(null);

      target = null;
    }
  }
}
