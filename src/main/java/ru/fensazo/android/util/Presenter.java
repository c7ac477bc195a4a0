/*
 * Per-screen helper that forwards progress calls to the hosting BaseActivity, binds fragment views
 * with ButterKnife and records the Retrofit calls it starts. The expected order is onViewCreated
 * before onDestroyView, and enqueue before onDestroy, which cancels what was recorded.
 */
package ru.fensazo.android.util;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import retrofit2.Call;
import retrofit2.Callback;

import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.fragment.reader.ReaderFragment;

public class Presenter {
    public BaseActivity activity;
    public Unbinder unbinder;
    /**
     * A static queue shared by every Presenter and created lazily by getUnbinders; clearUnbinders
     * polls it empty, unbinding each entry.
     */
    public static Queue unbinders;
    public ArrayList<Call> calls = new ArrayList<>();

    public static Queue getUnbinders() {
        if (unbinders == null) {
            unbinders = new LinkedList<>();
        }

        return unbinders;
    }

    public static void clearUnbinders() {
        while (getUnbinders().size() > 0) {
            Unbinder unbinder = (Unbinder) getUnbinders().poll();
            unbinder.unbind();
        }
    }

    /**
     * The call is recorded after starting so onDestroy can cancel it; nothing here removes
     * entries.
     */
    public <T> void enqueue(final Call<T> call, Callback<T> callbackListener) {
        call.enqueue(callbackListener);
        calls.add(call);
    }

    public void hideProgress() {
        if (activity != null && !activity.isFinishing()) {
            activity.hideProgress();
        }
    }

    public void showProgress() {
        if (!activity.isFinishing() && !activity.isFinishing()) {
            activity.showProgress();
        }
    }

    public Presenter(@NonNull Activity activity) {
        // An Activity that is not a BaseActivity throws ClassCastException here.
        this.activity = (BaseActivity) activity;
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    public void onCreateView() {
        AndroidUtils.hideSoftKeyboard(activity);
    }

    public void onViewCreated(Fragment fragment, View view) {
        // The Unbinder returned for a ReaderFragment is not stored.
        if (fragment instanceof ReaderFragment) {
            ButterKnife.bind(fragment, view);
        } else {
            unbinder = ButterKnife.bind(fragment, view);
        }
    }

    public void onDestroyView() {
        try {
            // Swallows the NullPointerException when no unbinder was stored and the
            // IllegalStateException ButterKnife throws on a second unbind.
            unbinder.unbind();
        } catch (IllegalStateException e) {

        } catch (NullPointerException e) {

        }
    }

    public void onDestroy() {
        for (Call call : calls) {
            // An enqueued call reports isExecuted as true, so every call started through enqueue
            // is cancelled here, including finished ones.
            if (call.isExecuted()) {
                call.cancel();
            }
        }
    }
}
