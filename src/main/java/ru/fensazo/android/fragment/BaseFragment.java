/*
 * Base for the app's screens. It supplies an argument bundle holding a screen name, helpers that
 * read ints and strings from arguments with shared preferences as fallback, and a Presenter for
 * progress and network calls. The presenter is created in onAttach and receives view lifecycle
 * events. On resume the fragment registers a broadcast receiver for the
 * package-name-plus-"Refresh" action that calls internetRefresh, and this receiver is removed in
 * onDestroy. The time of the last state save decides in onDestroy whether onDrop runs. Subclasses
 * supply the layout id and may override internetRefresh, onDrop and onResumeConnected.
 */
package ru.fensazo.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import retrofit2.Call;
import retrofit2.Callback;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.fragment.reader.ReaderFragment;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.Presenter;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;

public abstract class BaseFragment extends Fragment {


    public Presenter presenter;
    /**
     * Uptime in milliseconds of the last onSaveInstanceState. It stays 0 if state was never saved.
     */
    public long lastSaveTime;

    public BroadcastReceiver refreshReceiver = null;

    public Handler handler = new Handler();


    /**
     * Hook run by the refresh receiver; it does nothing by default.
     */
    public void internetRefresh() {

    }


    private void registerRefreshReceiver() {
        // Drop a receiver left from an earlier resume before registering a new one.
        unregisterRefreshReceiver();
        // The action string is built from the app package name plus "Refresh", and onReceive
        // checks the same string again.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BaseFensazoApp.getAppContext().getPackageName() + "Refresh");
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BaseFensazoApp.getAppContext().getPackageName() + "Refresh")) {

                    internetRefresh();
                }
            }
        };

        // Registration errors, such as a fragment with no activity, are logged and do not
        // propagate.
        try {
            getActivity().registerReceiver(refreshReceiver, intentFilter);
        } catch (Exception e) {
            Debug.error(e.toString());
        }

    }

    /**
     * Uses the fragment's current activity, so it must run while that activity is present.
     */
    private void unregisterRefreshReceiver() {

        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);

            refreshReceiver = null;
        }

    }


    /**
     * Derives the screen name from the class name by cutting at "Fragment". For "ArticlesFragment"
     * indexOf gives 8, so the name becomes "Articles". A name with no "Fragment", or starting with
     * it, is kept whole.
     */
    public BaseFragment() {
        String className = this.getClass().getSimpleName();
        int pos = className.indexOf("Fragment");
        if (pos > 0)
            className = className.substring(0, pos);

        setArgument("screenName", className);
    }

    public BaseFragment(String trackerId) {
        setArgument("screenName", trackerId);
    }

    /**
     * Every setter goes through this, so the bundle exists once the constructor has run.
     */
    public final void ensureArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    public abstract int getFragmentLayout();

    public void setArgument(String key, int value) {
        ensureArguments();
        getArguments().putInt(key, value);
    }

    public void setArgument(String key, String value) {
        ensureArguments();
        getArguments().putString(key, value);
    }

    public void setArgument(String key, String[] value) {
        ensureArguments();
        getArguments().putStringArray(key, value);
    }

    /**
     * Unchecked cast; a wrong type parameter fails at the caller when the value is used.
     */
    @SuppressWarnings("unchecked")
    public <T> T getArgument(String key) {
        return (T) getArguments().get(key);
    }

    /**
     * An argument counts only if it is an Integer. A string "5", for example, falls through to
     * preferences, and the default is used only when no preference key is given.
     */
    public int getIntFromArgsOrPrefs(@Nullable String argKey, @Nullable String prefsKey, int defVal) {
        if (argKey != null) {
            Bundle args = getArguments();
            if (args != null) {
                Object value = args.get(argKey);
                if (value instanceof Integer) {
                    return (int) value;
                }
            }
        }
        if (prefsKey != null) {
            return SharedPreferencesAPI.getInt(prefsKey, defVal);
        }

        return defVal;
    }

    /**
     * An empty or null preference value gives the default, just as a missing argument does.
     */
    public String getStringFromArgsOrPrefs(@Nullable String argKey, @Nullable String prefsKey, String defVal) {
        if (argKey != null) {
            Bundle args = getArguments();
            if (args != null) {
                String value = args.getString(argKey);
                if (value != null)
                    return value;
            }
        }
        if (prefsKey != null) {
            String result = SharedPreferencesAPI.getString(prefsKey);
            if (result == null || result.equalsIgnoreCase("")) {
                return defVal;
            }
            return result;
        }

        return defVal;
    }

    public BaseActivity getBaseActivity() {
        return presenter.getBaseActivity();
    }

    public void showProgress() {
        presenter.showProgress();
    }

    public <T> void enqueue(Call<T> call, Callback<T> callback) {
        presenter.enqueue(call, callback);
    }

    public void hideProgress() {
        // The null guard lets this be called before attach. The other presenter calls have no such
        // guard.
        if (presenter != null)
            presenter.hideProgress();
    }

    public AnalyticsStrategy getAnalyticsStrategy() {
        return BaseFensazoApp.getAnalyticsStrategy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The presenter is built from getActivity, which is already set once super.onAttach has
        // run.
        presenter = new Presenter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each screen takes part in the options menu and records itself as MainActivity's current
        // fragment. The layout is inflated without being attached to the container, because the
        // fragment manager adds it.
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).currentFragment = this;
        }
        presenter.onCreateView();
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // onDrop runs only when no state save happened in the last 50 ms. With a save at 1000 ms,
        // a destroy at 1030 skips it and a destroy at 1100 runs it.
        if (lastSaveTime + 50 < SystemClock.uptimeMillis()) {
            onDrop();
        }
        unregisterRefreshReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter's view teardown is deferred by 500 ms on this handler rather than run
        // inside onDestroyView.
        handler.postDelayed(presenter::onDestroyView, 500);
    }

    public void onDrop() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on each resume; registerRefreshReceiver first removes any
        // earlier one.
        registerRefreshReceiver();

        // ReaderFragment keeps the presenter's unbinders, while every other screen clears them on
        // resume.
        if (!(this instanceof ReaderFragment))
            Presenter.clearUnbinders();

        if (Connectivity.isConnected())
            onResumeConnected();
    }

    /**
     * Called on resume when a connection is available; closes the no-connection dialog.
     */
    public void onResumeConnected() {
        IssueFragment.closeNoConnectionDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The time is stored before super so that onDestroy sees it even if super throws. The
        // exception is printed and swallowed.
        lastSaveTime = SystemClock.uptimeMillis();
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.onViewCreated(this, view);
    }
}
