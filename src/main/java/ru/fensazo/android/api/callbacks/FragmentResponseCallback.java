/*
 * Adapts Retrofit callbacks for a fragment screen. A non-200 status, or a FensazoResponse body
 * carrying a non-null code, goes to onError; other bodies go to the subclass's onSuccess;
 * transport failures go to onError with code 0. onError hands the error to the static fail, which
 * builds a localized message and shows it as a dialog on the fragment's activity or as a Toast.
 * All instances share the static lastFail timestamp, so errors from different screens are
 * throttled together. releaseUi is a hook that runs after a reply is handled while the fragment is
 * attached.
 */
package ru.fensazo.android.api.callbacks;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.util.Connectivity;

public abstract class FragmentResponseCallback<T> implements Callback<T> {

    public static final String API_REQUEST = "ApiRequest";

    /**
     * Uptime in ms of the last shown error or dialog dismissal, shared by every instance; fail
     * skips any error that arrives within 1000 ms of it.
     */
    private static long lastFail;
    private final Fragment fragment;

    public FragmentResponseCallback(Fragment fragment) {
        this.fragment = fragment;
    }

    public static void touchActivity(Fragment fragment, DialogInterface dialog, int which) {
        fragment.getActivity();
    }

    public static void onAlertDialogClick(DialogInterface.OnClickListener onOk, DialogInterface dialog, int which) {
        // Pressing OK restarts the one-second window, so errors arriving within a second after
        // dismissal are dropped.
        lastFail = SystemClock.uptimeMillis();
        if (onOk != null) {
            onOk.onClick(dialog, which);
        }
    }

    public static void fail(Throwable t) {
        fail(t, null);
    }

    public void onError(int code, String message) {
        Log.e("Response", code + ": " + message);
        // Code 0 marks a transport failure, which fail reports as no connection, or as no access
        // if the message is exactly "403". Any other code, including -1, becomes an HttpException
        // whose code is shown in parentheses.
        if (code == 0) {
            fail(new IOException(message), fragment);
        } else {
            fail(new HttpException(code, message), fragment);
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        // Failures after the fragment is detached or has lost its activity are dropped silently,
        // and releaseUi is not called for them.
        if (fragment != null) {
            if (fragment.isAdded()) {
                if (fragment.getActivity() != null) {
                    onError(0, t.getMessage());
                    releaseUi();
                }
            }
        }
    }

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        try {
            Log.d(API_REQUEST, response.raw().request().toString());

            // This early return also skips releaseUi.
            if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null) {
                return;
            }
            if (response.raw().code() != 200) {
                onError(response.raw().code(), response.raw().message());
            } else if (response.body() != null
                    && response.body() instanceof FensazoResponse
                    && ((FensazoResponse) response.body()).getCode() != null) {
                onError(((FensazoResponse) response.body()).getCode(),
                        ((FensazoResponse) response.body()).getMessage());
            } else {
                onSuccess(response.body());
            }
        } catch (Exception e) {
            // Exceptions thrown here, including ones from a subclass's onSuccess, are reported as
            // code -1, which fail shows as the unknown-error text followed by "(-1)" when
            // connected.
            onError(-1, e.getMessage());
        }
        releaseUi();
    }

    public void releaseUi() {
    }

    public abstract void onSuccess(T result);

    public static void fail(Throwable t, Fragment fragment) {

        long now = SystemClock.uptimeMillis();

        // Example: an error at 5000 ms sets lastFail; one at 5800 is skipped because 6000 > 5800,
        // while one at 6000 is shown.
        if (lastFail + 1000 > now) {
            return;
        }
        // The timestamp is set before the cancellation check, so a cancelled call still suppresses
        // errors for the next second.
        lastFail = now;

        boolean isConnected = Connectivity.isConnected();
        boolean isAuthorized = FensazoProfileObject.getInstance() != null;
        DialogInterface.OnClickListener onClickListener = null;
        // The click listener is attached only when the device is offline, a profile is signed in
        // and a fragment was given.
        if (fragment != null && !isConnected && isAuthorized) {
            onClickListener = (dialog, which) -> touchActivity(fragment, dialog, which);
        }

        if ("Canceled".equalsIgnoreCase(t.getMessage())) {
            return;
        }

        Log.e("ResponseCallback", "onFailure", t);

        String text;

        if (t instanceof HttpException) {

            int msg = R.string.no_connection;
            // When offline, every HTTP code maps to no_connection. When online, 403 and 500 get
            // their own text and other codes get the generic one.
            if (isConnected) {
                switch (((HttpException) t).code) {
                    case 403:
                        msg = R.string.no_access;
                        break;
                    case 500:
                        msg = R.string.http_500;
                        break;
                    default:
                        msg = R.string.unknow_error;
                }
            }

            text = BaseFensazoApp.getAppContext().getResources().getString(msg) + "(" + ((HttpException) t).code + ")";

        } else {
            int msg = R.string.no_connection;
            if ("403".equals(t.getMessage())) {
                msg = R.string.no_access;
            }

            text = BaseFensazoApp.getAppContext().getResources().getString(msg);
        }

        FragmentActivity activity = fragment == null ? null : fragment.getActivity();

        if (activity != null) {

            try {
                DialogInterface.OnClickListener finalOnClickListener = onClickListener;
                new AlertDialog.Builder(activity, R.style.LightAlertDialogStyle)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            FragmentResponseCallback.onAlertDialogClick(finalOnClickListener, dialog, which);
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without an activity the message is a Toast, and any listener is invoked right away
            // with a null dialog.
            Toast.makeText(BaseFensazoApp.getAppContext(), text, Toast.LENGTH_SHORT).show();

            if (onClickListener != null) {
                onClickListener.onClick(null, 0);
            }
        }
    }

    public static class HttpException extends IOException {

        public final int code;
        public final String message;

        /**
         * The exception message combines both parts; for example, code 404 with "Not Found" gives
         * "404 Not Found".
         */
        public HttpException(int code, String message) {
            super(code + " " + message);
            this.code = code;
            this.message = message;
        }
    }
}
