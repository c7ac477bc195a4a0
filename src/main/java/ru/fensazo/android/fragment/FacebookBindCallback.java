/*
 * Handles the server's answer when a Facebook token is exchanged on the login screen. On success
 * it records the first entry, stores the token and app id, resets the API, hides the keyboard and
 * refreshes the user info. On error it maps the code to a password field error or a registration
 * dialog, then logs out of Facebook.
 */
package ru.fensazo.android.fragment;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;

import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.util.AndroidUtils;

/**
 * Response handler for the Facebook token exchange. Success mirrors doAccountKitLogin; unlike it,
 * releaseUi re-enables the sign-in button.
 */
class FacebookBindCallback extends FragmentResponseCallback<FensazoTokenObject> {
    /**
     * The login screen whose password input, progress indicator and sign-in button this callback
     * updates; the base class is given a fragment separately.
     */
    public final LoginFragment loginFragment;

    public FacebookBindCallback(LoginFragment loginFragment, Fragment fragment) {
        super(fragment);
        this.loginFragment = loginFragment;
    }

    @Override
    public void onSuccess(FensazoTokenObject tokenObject) {
        // Clears the skip-auth flag and records FIRST_ENTER as true before the token is stored.
        FensazoProfileObject.skipAuth = false;
        SharedPreferencesAPI.saveBoolean(LoginFragment.FIRST_ENTER, true);
        // save() must come before getAppId().
        FensazoTokenObject.save(tokenObject);
        SharedPreferencesAPI.saveInt("API_APP_ID", FensazoTokenObject.getAppId());
        // Placed after the token and app id are saved, so the API is reset only once both are
        // stored.
        FensazoApi.resetApi();
        AndroidUtils.hideSoftKeyboard(this.loginFragment.getActivity());
        LoginFragment.refreshUserInfo(this.loginFragment, null);
    }

    @Override
    public void onError(int errCode, String errMessage) {
        try {
            // Same code mapping as the other login callbacks, with the 1007 case written last.
            if (errCode == 5 || errCode == 498) {
                this.loginFragment.passwordInput.setError(R.string.auth_error);
                this.loginFragment.hideProgress();
            } else if (errCode != 1007) {
                this.loginFragment.hideProgress();
                this.loginFragment.passwordInput.setError(R.string.unknown_error);
            } else {
                this.loginFragment.hideProgress();
                // Yes shows a hint toast and closes the dialog; No only closes it.
                new AlertDialog.Builder(this.loginFragment.getBaseActivity()).setMessage(R.string.modal_user_need_regitered).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        FacebookBindCallback.this.showRegisterLinkHint(d, w);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        dismissDialog(d, w);
                    }
                }).create().show();
            }
            // Logs out of Facebook after any error, so the next attempt starts a fresh Facebook
            // login.
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            // Any exception is only logged, so onError does not throw; an exception raised before
            // the logout line skips the Facebook logout.
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
        }
    }

    @Override
    public void releaseUi() {
        try {
            // Exceptions are logged and swallowed here as in onError.
            this.loginFragment.signInButton.setEnabled(true);
        } catch (Exception e) {
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
        }
    }

    private void showRegisterLinkHint(DialogInterface d, int w) {
        Toast.makeText(this.loginFragment.getContext(), "Here, open the link with registration in the mobile browser.", Toast.LENGTH_SHORT).show();
        d.dismiss();
    }

    private static void dismissDialog(DialogInterface d, int w) {
        d.dismiss();
    }
}
