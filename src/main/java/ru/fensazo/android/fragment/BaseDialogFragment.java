/*
 * Dialog-fragment base that hands progress display, network calls and view lifecycle steps to a
 * Presenter. The presenter is created in onAttach, and every other method here dereferences it, so
 * none of them may run before attach. onCreateView, onViewCreated, onDestroyView and onDestroy
 * each forward to the matching presenter call. The view itself still comes from DialogFragment's
 * default onCreateView.
 */
package ru.fensazo.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import retrofit2.Call;
import retrofit2.Callback;

import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.util.Presenter;

public class BaseDialogFragment extends DialogFragment {
    public Presenter presenter;

    public <T> void enqueue(Call<T> call, Callback<T> callback) {
        presenter.enqueue(call, callback);
    }

    public BaseActivity getBaseActivity() {
        return presenter.getBaseActivity();
    }

    public void hideProgress() {
        presenter.hideProgress();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new presenter is built on each attach for the given activity. This replaces any
        // earlier one.
        presenter = new Presenter(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The presenter is told before the superclass builds the view.
        presenter.onCreateView();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The superclass destroy runs first, then the presenter is notified.
        presenter.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.onViewCreated(this, view);
    }

    public void showProgress() {
        presenter.showProgress();
    }
}
