/*
 * Runs the login and registration screen: it validates credentials, calls the FensazoApi login
 * endpoints and stores the returned token and profile. Credentials go through attemptLogin and
 * Account Kit tokens through doAccountKitLogin. Both save the token, reset the API client and call
 * refreshUserInfo. A Facebook login is first checked for an email and then passed to
 * FacebookBindCallback. refreshUserInfo fetches the profile, then opens CategoriesFragment on a
 * first login or loads categories and moves on. sendPassword pairs a PIN request with an SMS
 * receiver that fills in and submits the code. onActivityResult needs the callbackManager created
 * in onViewCreated.
 */
package ru.fensazo.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.fcm.FCMAPI;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.PartnersResponse;
import ru.fensazo.android.api.object.SendPasswordResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.settings.ApiSettings;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomEditText;

public class LoginFragment extends BaseFragment implements CategoriesFragment.Callback, AdapterView.OnItemSelectedListener {
    /**
     * Analytics screen id sent in onViewCreated. It is protected, so a subclass can report a
     * different screen.
     */
    protected int loginScreenNameId = R.string.analytic_screen_authorizationscreen;

    public static String SELECTED_COUNTRY = "SELECTED_COUNTRY";
    /**
     * Preferences key whose stored value is joined with the user id to form the per-user key for
     * the one-time category check in refreshUserInfo.
     */
    public static String SELECTED_COUNTRY_NAME_CODE = "SELECTED_COUNTRY_NAME_CODE";
    public static int PHONE_NUMBER_REQUEST = 9191;
    /**
     * Request code shared by both Account Kit flows. onActivityResult parses the Account Kit
     * result only for this value.
     */
    public static int APP_REQUEST_CODE = 99;

    @BindView(R.id.login_background)
    @Nullable
    ImageView loginBackgroundImage;
    @BindView(R.id.sign_in_button)
    Button signInButton;
    @BindView(R.id.sign_in_button_ak)
    Button signInAKButton;
    @BindView(R.id.sign_in_button_ak_email)
    Button signInAKEmailButton;
    @BindView(R.id.login_header)
    TextView header;
    @BindView(R.id.back_button)
    TextView backButton;
    @BindView(R.id.terms_text_view)
    TextView termsView;
    @BindView(R.id.link_ayuda)
    @Nullable
    TextView linkAyuda;
    @BindView(R.id.email_edit_text)
    CustomEditText emailInput;
    @BindView(R.id.email_input_layout)
    TextInputLayout emailInputLayout;
    @BindView(R.id.password_edit_text)
    CustomEditText passwordInput;
    @BindView(R.id.password_input_layout)
    TextInputLayout passwordInputLayout;
    @BindView(R.id.forgot_pass_text)
    TextView forgotPassText;
    @BindView(R.id.register_text)
    @Nullable
    TextView loginRegisterBottomText;
    @BindView(R.id.help_button)
    ImageView helpButton;
    @BindView(R.id.login_button_view)
    CardView loginButtonView;
    @BindView(R.id.login_button)
    LoginButton loginButton;
    /**
     * Created in onViewCreated and given every activity result, so it must exist before
     * onActivityResult runs.
     */
    public CallbackManager callbackManager;
    @BindView(R.id.ccp)
    CountryCodePicker ccpInput;

    @BindView(R.id.registrate_button)
    @Nullable
    CustomButton registerButton;

    /**
     * When non-null, setUserVisibleHint copies this and pendingPassword into the fields once and
     * then clears both.
     */
    public String pendingEmail;
    public static final String FIRST_ENTER = "FIRST_ENTER";
    public String pendingPassword;

    public boolean codeRequested = false;
    /**
     * Set through setPinCodeSent once the server confirms that a PIN was sent.
     */
    public boolean pinCodeSent = false;
    /**
     * The SMS receiver currently registered on the activity, or null. sendPassword replaces it and
     * releaseSmsReceiver clears it.
     */
    private BroadcastReceiver smsReceiver;
    /**
     * When true, the input holds a phone number: attemptLogin adds no prefix, sends an empty
     * password and shows no empty-email error.
     */
    public boolean phoneLogin = false;

    public PartnersResponse partnersResponse = null;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_login;
    }

    protected static final int RC_SIGN_IN = 234;

    /**
     * Starts the Account Kit email flow. Its result comes back to onActivityResult under
     * APP_REQUEST_CODE.
     */
    public void emailFBAKLogin(final View view) {
        final Intent intent = new Intent(getActivity(), AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.EMAIL,
                        AccountKitActivity.ResponseType.TOKEN);

        // nextInt(4) + 1 yields 1 to 4. Values 1 to 3 pick a walkthrough background, and 4 matches
        // no case and keeps login_bg. For example, nextInt returning 3 gives 4, so login_bg is
        // used.
        int localeSelected = new Random().nextInt(4) + 1;
        int localeResource = R.drawable.login_bg;

        switch (localeSelected) {
            case 1:
                localeResource = R.drawable.walkthrough_bg_1;
                break;
            case 2:
                localeResource = R.drawable.walkthrough_bg_2;
                break;
            case 3:
                localeResource = R.drawable.walkthrough_bg_3;
                break;
        }

        // The chosen drawable becomes the Account Kit screen background, with a black tint and the
        // app's highlight colour.
        configurationBuilder.setUIManager(new SkinManager(
                SkinManager.Skin.CONTEMPORARY,
                getResources().getColor(R.color.highlight),
                localeResource,
                SkinManager.Tint.BLACK,
                55));

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    /**
     * Same as emailFBAKLogin but with LoginType.PHONE. Both flows share APP_REQUEST_CODE, so
     * onActivityResult handles them the same way.
     */
    public void phoneFBAKLogin(final View view) {
        final Intent intent = new Intent(getActivity(), AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);

        // Same 1-to-4 draw as the email flow; a draw of 4 leaves login_bg.
        int localeSelected = new Random().nextInt(4) + 1;
        int localeResource = R.drawable.login_bg;

        switch (localeSelected) {
            case 1:
                localeResource = R.drawable.walkthrough_bg_1;
                break;
            case 2:
                localeResource = R.drawable.walkthrough_bg_2;
                break;
            case 3:
                localeResource = R.drawable.walkthrough_bg_3;
                break;
        }

        configurationBuilder.setUIManager(new SkinManager(
                SkinManager.Skin.CONTEMPORARY,
                getResources().getColor(R.color.highlight),
                localeResource,
                SkinManager.Tint.BLACK,
                55));

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    /**
     * Exchanges an Account Kit token for an app token. On success it clears skipAuth, marks
     * FIRST_ENTER, saves the token and its app id, and resets the API client. The token must be
     * saved first, because refreshUserInfo reads it back through getCurToken.
     */
    public void doAccountKitLogin(String code) {
        showProgress();
        enqueue(FensazoApi.getApi().bindAccountKit(code), new FragmentResponseCallback<FensazoTokenObject>(this) {
            @Override
            public void onSuccess(FensazoTokenObject tokenObject) {
                FensazoProfileObject.skipAuth = false;
                SharedPreferencesAPI.saveBoolean(FIRST_ENTER, true);
                FensazoTokenObject.save(tokenObject);
                SharedPreferencesAPI.saveInt("API_APP_ID", FensazoTokenObject.getAppId());
                FensazoApi.resetApi();
                AndroidUtils.hideSoftKeyboard(getActivity());

                refreshUserInfo(LoginFragment.this, null);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                try {
                    // Codes 5 and 498 put auth_error on the password field, and 1007 asks whether
                    // to register. Any other code shows unknown_error. Progress is hidden in each
                    // branch because releaseUi does nothing here.
                    if (errCode == 5 || errCode == 498) {
                        passwordInput.setError(R.string.auth_error);
                        hideProgress();
                    } else if (errCode == 1007) {
                        hideProgress();

                        new AlertDialog.Builder(getBaseActivity()).setMessage(R.string.modal_user_need_regitered)
                                .setPositiveButton(R.string.yes, (d, w) -> showRegisterLinkHint(d, w))
                                .setNegativeButton(R.string.no, (d, w) -> dismissDialog(d, w))
                                .create().show();
                    } else {
                        hideProgress();
                        passwordInput.setError(R.string.unknown_error);
                    }

                    // Every error path also ends the Facebook session.
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }
            }

            @Override
            public void releaseUi() {
            }

            // The yes button only shows a Toast and dismisses the dialog.
            private void showRegisterLinkHint(DialogInterface d, int w) {
                Toast.makeText(getContext(),
                        "Here, open the link with registration in the mobile browser.",
                        Toast.LENGTH_SHORT).show();

                d.dismiss();
            }

            private static void dismissDialog(DialogInterface d, int w) {
                d.dismiss();
            }
        });
    }


    /**
     * With clearErrors true (sign-in button and SMS path), the fields are validated, per-field
     * errors are shown and empty input stops the request. With false (doAutologin), validation is
     * skipped and whatever text is present is sent. When offline, it sets no_connection and sends
     * nothing.
     */
    public void attemptLogin(boolean clearErrors) {
        if (!Connectivity.isConnected()) {
            passwordInput.setError(R.string.no_connection);
            return;
        }

        final String email;

        // emailInput is null before binding; in that case an empty email is used.
        if (this.emailInput != null) {
            email = this.emailInput.getText().toString();

            if (clearErrors) {
                if (email.isEmpty()) {
                    if (!this.phoneLogin) {
                        this.emailInput.setError(R.string.enter_valid_email);
                    }
                    return;
                }

                this.emailInput.setError("");
            }
        } else {
            email = "";
        }

        // With phoneLogin false, the request carries ApiSettings.prefix followed by the typed
        // text; with phoneLogin true, it carries the text alone.
        String lemail = this.phoneLogin ? email : ApiSettings.prefix + email;

        final String password;

        // Phone logins send an empty password whatever the field holds.
        if (this.passwordInput != null && !this.phoneLogin) {
            password = this.passwordInput.getText().toString();

            if (clearErrors) {
                if (password.isEmpty()) {
                    passwordInput.setError(R.string.enter_pass);

                    return;
                }

                passwordInput.setError("");
            }
        } else {
            password = "";
        }

        // Blocks a second request while this one runs. The callback's releaseUi enables the button
        // again.
        signInButton.setEnabled(false);

        // Drops the previous session's stored app id and rebuilds the API client before logging
        // in. onSuccess stores the new app id.
        SharedPreferencesAPI.remove("API_APP_ID");

        FensazoApi.resetApi();

        showProgress();

        // The third argument is the literal text "null", not a Java null.
        enqueue(FensazoApi.getApi().creditUserLogin(lemail, password, "null"), new FragmentResponseCallback<FensazoTokenObject>(this) {
            @Override
            public void onSuccess(FensazoTokenObject tokenObject) {
                // Same success sequence as doAccountKitLogin, plus resetGA and reloadCategories
                // before refreshUserInfo.
                FensazoProfileObject.skipAuth = false;
                SharedPreferencesAPI.saveBoolean(FIRST_ENTER, true);
                FensazoTokenObject.save(tokenObject);
                SharedPreferencesAPI.saveInt("API_APP_ID", FensazoTokenObject.getAppId());
                BaseFensazoApp.resetGA();
                FensazoApi.resetApi();
                reloadCategories();
                AndroidUtils.hideSoftKeyboard(getActivity());

                refreshUserInfo(LoginFragment.this, null);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                try {
                    if (errCode == 5 || errCode == 498) {
                        // The auth error appears on the password field only for email logins,
                        // since phone logins send no password.
                        if (!LoginFragment.isPhoneLogin(LoginFragment.this) && passwordInput != null) {
                            passwordInput.setError(R.string.auth_error);
                        }

                        hideProgress();
                    } else if (errCode == 1007) {
                        hideProgress();

                        new AlertDialog.Builder(getBaseActivity()).setMessage(R.string.modal_user_need_regitered)
                                .setPositiveButton(R.string.yes, (d, w) -> showRegisterLinkHint(d, w))
                                .setNegativeButton(R.string.no, (d, w) -> dismissDialog(d, w))
                                .create().show();
                    } else {
                        hideProgress();

                        if (passwordInput != null) {
                            passwordInput.setError(R.string.unknown_error);
                        }
                    }
                } catch (Exception e) {
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }
            }

            @Override
            public void releaseUi() {
                // Runs for every outcome. A failure while touching the button is only logged.
                try {
                    signInButton.setEnabled(true);
                } catch (Exception e) {
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }
            }

            private void showRegisterLinkHint(DialogInterface d, int w) {
                Toast.makeText(getContext(),
                        "Here, open the link with registration in the mobile browser.",
                        Toast.LENGTH_SHORT).show();

                d.dismiss();
            }

            private static void dismissDialog(DialogInterface d, int w) {
                d.dismiss();
            }
        });
    }

    /**
     * Used by the OK button of the email-permission dialog: it ends the Facebook session, then
     * hides the dialog.
     */
    private static void logOutAndDismiss(final AlertDialog dialog, final View v) {
        LoginManager.getInstance().logOut();

        dialog.hide();
    }

    /**
     * Handles the Graph "me" reply. If the email field is missing, getString throws, the exception
     * is caught and a dialog explains the email permission. Otherwise the Facebook token is
     * exchanged through FacebookBindCallback.
     */
    public final void onFacebookMeResponse(final LoginResult loginResult, JSONObject me, GraphResponse response) {
        String email = null;

        try {
            email = me.getString("email");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null me also throws inside the try, so it takes this same dialog path.
        if (email == null) {
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(LoginFragment.this.getContext());

            final LayoutInflater inflater = (LayoutInflater) LoginFragment.this
                    .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View dialogView = inflater.inflate(R.layout.fb_login_email_permission_error, null);

            helpBuilder.setView(dialogView);

            AlertDialog dialog = helpBuilder.show();

            TextView okButton = dialogView.findViewById(R.id.ok);

            okButton.setOnClickListener(v -> logOutAndDismiss(dialog, v));
        } else {
            showProgress();

            // The server receives the Facebook access token, not the email.
            enqueue(FensazoApi.getApi().bindFacebook(loginResult.getAccessToken().getToken()), new FacebookBindCallback(this, this));
        }
    }

    /**
     * Runs the Graph "me" request only when no app token is stored; if a token already exists, the
     * Facebook result is ignored. The request runs asynchronously and its callback calls
     * onFacebookMeResponse.
     */
    public final void requestFacebookUserInfo(LoginResult loginResult) {
        if (FensazoTokenObject.getInstance() == null) {
            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    (me, response) -> onFacebookMeResponse(loginResult, me, response));

            Bundle parameters = new Bundle();

            // The email field is requested explicitly. If the user withheld it, the reply lacks
            // the field and onFacebookMeResponse shows the permission dialog.
            parameters.putString("fields", "id,email,name");

            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Static entry point used by the LoginButton callback; it only delegates.
     */
    public static void handleFacebookLogin(final LoginFragment lf, final LoginResult loginResult) {
        lf.requestFacebookUserInfo(loginResult);
    }

    public static boolean isPhoneLogin(LoginFragment fragment) {
        return fragment.phoneLogin;
    }

    /**
     * Returns the value it stored, so a caller can use it inline.
     */
    public static boolean setPinCodeSent(LoginFragment fragment, boolean pinCodeSent) {
        fragment.pinCodeSent = pinCodeSent;
        return pinCodeSent;
    }

    /**
     * Static so any BaseFragment can reuse the post-login flow: fr supplies enqueue, progress
     * handling and the activity. callbackLocal, when given, is called after categories load and on
     * a profile error. It is not called on the first-login branch or on a category error.
     */
    public static void refreshUserInfo(final BaseFragment fr, final DownloadManager.Callback callbackLocal) {
        fr.enqueue(FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken()), new FragmentResponseCallback<FensazoProfileObject>(fr) {
            @Override
            public void onSuccess(FensazoProfileObject data) {
                FensazoProfileObject.save(data);

                // getInstance() returns the token saved by the login callback before this call;
                // firstLogin equal to 1 takes the new-user route.
                if (FensazoTokenObject.getInstance().firstLogin == 1) {
                    // The flag belongs to this login: cleared, later starts go on to MainActivity.
                    FensazoTokenObject.getInstance().firstLogin = 0;
                    FensazoTokenObject.save(FensazoTokenObject.getInstance());
                    // Registers for push and records the login before opening category selection.
                    // Progress is hidden here directly because no further request follows.
                    FCMAPI.register();

                    AndroidUtils.onLogin();

                    AndroidUtils.openFragment(fr.getActivity(), new CategoriesFragment());

                    fr.hideProgress();
                } else {
                    // Returning users: the categories are fetched, cached and attached to the
                    // saved profile before navigation.
                    fr.enqueue(FensazoApi.getApi().getCategories(FensazoTokenObject.getCurToken()), new FragmentResponseCallback<InterestingCategoriesResponse>(fr) {
                        @Override
                        public void onSuccess(InterestingCategoriesResponse response) {
                            InterestingCategoriesResponse.save(response);
                            FensazoProfileObject.getInstance().categories = response.getItems();
                            FCMAPI.register();
                            AndroidUtils.onLogin();

                            // For example, a stored country code RU and user id 42 give the key
                            // "RU-42", so the check runs once for each pair of country and user.
                            String key = SharedPreferencesAPI.getString(SELECTED_COUNTRY_NAME_CODE) + "-" + FensazoTokenObject.getInstance().getUserId();
                            boolean selectedCategoriesShown = SharedPreferencesAPI.getBoolean(key);

                            // Only the login screen gets the one-time check; other callers go
                            // straight to MainActivity, except the splash, which opens it itself
                            // with the push extras once the callback below has run.
                            if (fr instanceof LoginFragment && !selectedCategoriesShown) {
                                // Saved before navigating, so the same user and country skip this
                                // branch next time.
                                SharedPreferencesAPI.saveBoolean(SharedPreferencesAPI.getString(SELECTED_COUNTRY_NAME_CODE) + "-" + FensazoTokenObject.getInstance().getUserId(), true);

                                // A non-empty category list goes straight to MainActivity. An
                                // empty or missing list adds CategoriesFragment on top, with
                                // onBackToLogin as its back action.
                                if (response.getItems() != null && response.getItems().size() != 0) {
                                    startMainActivity(fr.getActivity());
                                } else {
                                    CategoriesFragment catFragment = new CategoriesFragment();

                                    // This branch already requires fr to be a LoginFragment, so
                                    // its onBackToLogin is passed as the back handler.
                                    catFragment.setFromLogin(true, ((LoginFragment) fr)::onBackToLogin);

                                    AndroidUtils.addFragment(fr.getBaseActivity(), catFragment);
                                }
                            } else if (!(fr instanceof PreloadFragment)) {
                                startMainActivity(fr.getActivity());
                            }

                            if (callbackLocal != null) {
                                callbackLocal.onSuccess(response);
                            }
                        }

                        @Override
                        public void releaseUi() {
                            fr.hideProgress();
                        }
                    });
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                try {
                    fr.hideProgress();

                    if (callbackLocal != null) {
                        callbackLocal.onError(new Exception(errMessage));
                    }
                } catch (Exception e) {
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }
            }
        });
    }

    /**
     * MainActivity starts with NEW_TASK and CLEAR_TOP, and the given activity is finished, so Back
     * does not return to it.
     */
    public static void startMainActivity(Activity activity) {
        final Intent intent = new Intent(activity, MainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(intent);

        activity.finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onBackToLogin() {
        AndroidUtils.logout(null);

        return false;
    }

    @Override
    public void onDrop() {
        if (isRegister()) {
            getAnalyticsStrategy().dropReg();
        } else {
            getAnalyticsStrategy().dropAuth();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only APP_REQUEST_CODE is parsed here. A result with an error shows unknown_error plus a
        // Toast with the error type's message. A cancel does nothing, and a token goes to
        // doAccountKitLogin.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == APP_REQUEST_CODE) {
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");

            if (loginResult.getError() != null) {
                passwordInput.setError(R.string.unknown_error);

                String toastMessage = loginResult.getError().getErrorType().getMessage();
                Toast.makeText(this.getContext(), toastMessage, Toast.LENGTH_LONG).show();
            } else if (loginResult.wasCancelled()) {
                // nothing to do when the user cancels
            } else {
                if (loginResult.getAccessToken() != null) {
                    doAccountKitLogin(loginResult.getAccessToken().getToken());
                } else {
                    passwordInput.setError(R.string.unknown_error);
                }
            }
        }

        // Every result, whatever its code, also goes to callbackManager, so the LoginButton
        // callback registered in onViewCreated receives Facebook results.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void reloadCategories() {
        // Whatever initFromCache() returns, refreshAll runs with the same callback. Only an error
        // reaches the user, as a Toast.
        if (CategoryObject.initFromCache()) {
            CategoryObject.refreshAll(LoginFragment.this, new DownloadManager.Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            CategoryObject.refreshAll(this, new DownloadManager.Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // On each visibility change, a pending email prefills both fields, shows email_busy on the
        // email field and moves focus to the password. Both pending values are then cleared, so
        // this happens once.
        super.setUserVisibleHint(isVisibleToUser);
        if (pendingEmail != null) {
            emailInput.setText(pendingEmail);
            passwordInput.setText(pendingPassword);
            emailInput.setError(R.string.email_busy);
            passwordInput.requestFocus();
            pendingEmail = null;
            pendingPassword = null;
        }
    }

    /**
     * Stored in the arguments Bundle rather than a field, so the mode survives recreation of the
     * fragment. A Bundle is created when none exists.
     */
    public void setIsRegister(boolean isRegister) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putBoolean("isRegister", isRegister);
    }

    public boolean isRegister() {
        // Defaults to login mode when there are no arguments or no flag.
        Bundle args = getArguments();
        return args != null && args.getBoolean("isRegister", false);
    }

    public WelcomeFragment getParent() {
        return WelcomeFragment.fromActivity(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets up the screen after binding: a random background, clickable terms text, input
        // styling, register-mode labels and the Facebook LoginButton callback. It then hides the
        // Facebook and Account Kit buttons and the country picker.
        super.onViewCreated(view, savedInstanceState);

        BaseFensazoApp.getAnalyticsStrategy().sendScreen(this.loginScreenNameId);

        String full = getResources().getString(R.string.terms_and_conditions_full);
        String click = getResources().getString(R.string.terms_and_conditions_clickable);

        // Same 1-to-4 draw as the Account Kit flows: a draw of 2 shows walkthrough_bg_2, and a
        // draw of 4 keeps login_bg.
        int localeSelected = new Random().nextInt(4) + 1;
        int localeResource = R.drawable.login_bg;

        switch (localeSelected)
        {
            case 1:
                localeResource = R.drawable.walkthrough_bg_1;
                break;
            case 2:
                localeResource = R.drawable.walkthrough_bg_2;
                break;
            case 3:
                localeResource = R.drawable.walkthrough_bg_3;
                break;
        }

        // The background view is optional in the layout.
        if (loginBackgroundImage != null) {
            loginBackgroundImage.setImageResource(localeResource);
        }

        SpannableString ss = new SpannableString(full);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onTermsClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        try {
            int spos = full.indexOf(click);
            int epos = spos + click.length();

            ss.setSpan(clickableSpan, spos, epos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int color = getResources().getColor(R.color.transparent_white);

            // The colour runs from the start of the clickable part to the end of the full text, so
            // anything after the link is coloured too.
            ss.setSpan(new ForegroundColorSpan(color), spos, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        termsView.setText(ss);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailInput.setInputLayout(emailInputLayout);
        passwordInput.setInputLayout(passwordInputLayout);
        passwordInput.setHint(getString(R.string.password));

        // mutate() gives each field its own drawable state, so the white filter does not change
        // other views that share the same background.
        emailInput.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        passwordInput.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Register mode reuses the login layout: a new header, the forgot-password link set
        // INVISIBLE (so it keeps its space), HTML bottom text and a register label on the button.
        // The button still runs attemptLogin.
        if (isRegister()) {
            header.setText(getString(R.string.register_header));
            forgotPassText.setVisibility(View.INVISIBLE);
            loginRegisterBottomText.setAllCaps(false);
            loginRegisterBottomText.setText(Html.fromHtml(getString(R.string.got_acc_login)));
            signInButton.setText(R.string.register);
        }

        loginButton = view.findViewById(R.id.login_button);

        // email is requested so that the Graph reply can include it.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));

        // If you are using in a fragment, call loginButton.setFragment(this);
        loginButton.setFragment(this);

        // Callback registration
        callbackManager = CallbackManager.Factory.create();

        // Success passes the result to the Graph email check. An error ends the Facebook session
        // and ignores any failure while doing so. A cancel does nothing.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LoginFragment.handleFacebookLogin(LoginFragment.this, loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                try {
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {

                }
            }
        });

        // These controls stay bound but hidden. The hidden picker is still read for the
        // countryCode in the register, help and terms URLs.
        loginButtonView.setVisibility(View.GONE);
        signInAKButton.setVisibility(View.GONE);
        signInAKEmailButton.setVisibility(View.GONE);

        ccpInput.setVisibility(View.GONE);
        // Partner (carrier) sign-in: the partner list, then that partner's login screen.
        view.findViewById(R.id.partner_button).setOnClickListener(v -> AndroidUtils.openFragment(getActivity(), new ParceiroSelectFragment()));

        boolean b = (boolean)getArgument("autologin");
    }

    /**
     * Uses the stored msisdn as the login identifier and calls attemptLogin(false), which skips
     * field validation. Nothing happens without a stored value or before binding. The prefix is
     * still added unless phoneLogin is true.
     */
    public void doAutologin() {
        String storedMsisdn = SharedPreferencesAPI.getString("msisdn");

        if (storedMsisdn != null && !storedMsisdn.equals("")) {
            if (this.emailInput != null) {
                this.emailInput.setText(storedMsisdn);

                this.attemptLogin(false);
            }
        }
    }

    @OnClick(R.id.registrate_button)
    @Optional
    public void onRegisterClick() {
        final BrowserFragment b = new BrowserFragment();

        try {
            b.setArgs(getResources().getString(R.string.register_header), "https://portal.example/registro.php?countryCode=" + this.ccpInput.getSelectedCountryNameCode());
        } catch (Exception e) {
            b.setArgs(getResources().getString(R.string.register_header), "https://portal.example/registro.php");
        }

        AndroidUtils.openFragment(getActivity(), b);
    }

    @OnClick({R.id.help_button, R.id.link_ayuda})
    @Optional
    public void onHelpClick() {
        final BrowserFragment b = new BrowserFragment();

        try {
            b.setArgs(getString(R.string.help_menu_text), "https://portal.example/loginhelp_mobile.php?countryCode=" + this.ccpInput.getSelectedCountryNameCode());
        } catch (Exception e) {
            b.setArgs(getString(R.string.help_menu_text), "https://portal.example/loginhelp_mobile.php");
        }

        AndroidUtils.openFragment(getActivity(), b);
    }

    @OnClick(R.id.forgot_pass_text)
    public void onForgotPassText() {
        emailInput.setError("");
        passwordInput.setError("");

        if (!Connectivity.isConnected()) {
            passwordInput.setError(R.string.no_connection);
            return;
        }

        if (this.emailInput == null) {
            return;
        }

        final String email = this.emailInput.getText().toString();

        if (email.isEmpty()) {
            this.emailInput.setError(R.string.enter_valid_email);

            return;
        }

        emailInput.setError("");

        final String fullEmail = ApiSettings.prefix + email;

        showProgress();
        enqueue(FensazoApi.getApi().sendPassword(fullEmail), new FragmentResponseCallback<SendPasswordResponse>(this) {
            @Override
            public void onSuccess(SendPasswordResponse response) {
                if (response == null || !response.sent) {
                    try {
                        hideProgress();

                        LoginFragment.this.emailInput.setError(R.string.auth_incorrect);
                    } catch (Exception e) {
                        Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                    }
                } else {
                    hideProgress();

                    // The pattern is checked on fullEmail, prefix included, and picks the dialog.
                    // A digits-only phone number never matches, because the pattern needs an @ and
                    // a final dot with two to four letters, so it gets forgot_pass_ok_dialog.
                    boolean isEmail = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}").matcher(fullEmail).matches();

                    AlertDialog.Builder helpBuilder = new AlertDialog.Builder(LoginFragment.this.getContext());

                    final LayoutInflater inflater = (LayoutInflater) LoginFragment.this
                            .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View dialogView = inflater.inflate(isEmail ? R.layout.forgot_pass_email_ok_dialog : R.layout.forgot_pass_ok_dialog, null);

                    helpBuilder.setView(dialogView);

                    AlertDialog dialog = helpBuilder.show();

                    TextView okButton = dialogView.findViewById(R.id.ok);

                    okButton.setOnClickListener(v -> hideDialog(dialog, v));
                }
            }

            private void hideDialog(AlertDialog dialog, View v) {
                dialog.hide();
            }

            @Override
            public void onError(int errCode, String errMessage) {
                try {
                    hideProgress();

                    LoginFragment.this.emailInput.setError(R.string.auth_incorrect);
                } catch (Exception e) {
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }
            }
        });
    }

    public void showError(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    @OnClick(R.id.sign_in_button)
    public void onSignInClick() {
        emailInput.setError("");
        passwordInput.setError("");

        attemptLogin(true);
    }

    /**
     * The PIN goes into the password field, which sendPassword turns into a numeric PIN input.
     */
    public void setPinCodeText(String text) {
        this.passwordInput.setText(text);
    }

    /**
     * Clears smsReceiver only if it still points at this receiver, so releasing an older receiver
     * leaves a newer one recorded. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is logged. A detached fragment skips the unregister.
     */
    private void releaseSmsReceiver(BroadcastReceiver receiver) {
        if (smsReceiver == receiver) {
            smsReceiver = null;
        }
        Activity activity = getActivity();
        if (activity != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
            }
        }
    }

    /**
     * Requests a PIN for the prefixed identifier and listens for it by SMS. The SMS Retriever is
     * started and the receiver registered before the server request, so an early SMS still has a
     * listener.
     */
    public void sendPassword() {
        if (!Connectivity.isConnected()) {
            passwordInput.setError(R.string.no_connection);
            return;
        }

        if (this.emailInput == null) {
            return;
        }

        final String email = this.emailInput.getText().toString();

        if (email.isEmpty()) {
            this.emailInput.setError(R.string.enter_valid_email);

            return;
        }

        emailInput.setError("");

        final String fullEmail = ApiSettings.prefix + email;

        // startSmsRetriever only opens the listening window; the SMS arrives as a broadcast to the
        // receiver below. Success needs no action, and a failure is only logged.
        final Task<Void> task = SmsRetriever.getClient(this.getBaseActivity()).startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();

                Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
            }
        });

        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only SMS_RETRIEVED broadcasts are handled. Statuses other than SUCCESS and
                // TIMEOUT leave the receiver registered.
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            String msg = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                            String code = null;

                            try {
                                String msgCode = c.getString(R.string.label_pin_code_msg);

                                // substring takes five characters, starting three past the label's
                                // length. For example, a 12-character label gives indexes 15 to
                                // 19, and the code is trimmed before use. A message shorter than
                                // pos + 8 throws and lands in the catch block.
                                int pos = msgCode.length();

                                // the PIN code follows the label text in the message
                                code = msg.substring(pos + 3, pos + 8);

                                LoginFragment.this.setPinCodeText(code.trim());

                                LoginFragment.this.hideProgress();

                                // Submits through the normal sign-in path with clearErrors true.
                                LoginFragment.this.onSignInClick();

                                // Reached only after a successful parse. After an exception the
                                // receiver is released in the catch block.
                                LoginFragment.this.releaseSmsReceiver(this);
                            } catch (Exception e3) {
                                LoginFragment.this.releaseSmsReceiver(this);
                                LoginFragment.this.hideProgress();

                                e3.printStackTrace();

                                Log.d("Error", e3.getMessage() == null ? "no message" : e3.getMessage());
                            }

                            break;
                        // On TIMEOUT the receiver is released and progress hidden, with nothing
                        // filled in.
                        case CommonStatusCodes.TIMEOUT:
                            LoginFragment.this.releaseSmsReceiver(this);
                            LoginFragment.this.hideProgress();

                            break;
                    }
                }
            }
        };

        // Registered on the activity; a previous request's receiver is released first.
        if (smsReceiver != null) {
            releaseSmsReceiver(smsReceiver);
        }
        smsReceiver = br;
        this.getActivity().registerReceiver(br, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));

        // After a successful send, progress stays up until the receiver or the 30000 ms timer
        // below hides it.
        showProgress();
        enqueue(FensazoApi.getApi().sendPassword(fullEmail), new FragmentResponseCallback<SendPasswordResponse>(this) {
            @Override
            public void onSuccess(SendPasswordResponse response) {
                if (response == null || !response.sent) {
                    try {
                        hideProgress();

                        LoginFragment.this.emailInput.setError(R.string.enter_valid_email);
                    } catch (Exception e) {
                        Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                    }

                } else {
                    // Switches the password field into PIN entry: numeric input, a PIN hint and a
                    // login label on the button.
                    LoginFragment.setPinCodeSent(LoginFragment.this, true);

                    LoginFragment.this.passwordInput.setVisibility(View.VISIBLE);
                    LoginFragment.this.passwordInput.setHint(R.string.ingrese_pin_code);
                    LoginFragment.this.signInButton.setText(R.string.login);
                    LoginFragment.this.passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                    // Hides progress after 30000 ms even if no SMS arrives. The no-argument
                    // Handler binds to the current thread's looper, so this callback must run on a
                    // looper thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    }, 30000);
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                try {
                    hideProgress();

                    LoginFragment.this.emailInput.setError(R.string.enter_valid_email);
                } catch (Exception e) {
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }

            }
        });
    }

    @OnClick(R.id.sign_in_button_ak)
    public void onSignInAKClick() {
        // Reuses a cached Account Kit token when one exists; otherwise it starts the phone flow.
        AccessToken accessToken = AccountKit.getCurrentAccessToken();

        if (accessToken != null) {
            doAccountKitLogin(accessToken.getToken());
        } else {
            this.phoneFBAKLogin(null);
        }
    }

    @OnClick(R.id.sign_in_button_ak_email)
    public void onSignInAKEmailClick() {
        // Same cached-token shortcut, falling back to the email flow.
        AccessToken accessToken = AccountKit.getCurrentAccessToken();

        if (accessToken != null) {
            doAccountKitLogin(accessToken.getToken());
        } else {
            this.emailFBAKLogin(null);
        }
    }

    @OnClick(R.id.back_button)
    public void onBackClick() {
        getActivity().onBackPressed();
    }

    @OnClick(R.id.login_header)
    public void onSkipAuth() {
        // Continues without an account. Offline, it opens the no-connection dialog. Online, it
        // registers push and refreshes categories; on success it marks FIRST_ENTER, calls
        // FensazoProfileObject.save(true), records the login and starts MainActivity.
        if (!Connectivity.isConnected()) {
            IssueFragment.openNoConnectionDialog(this);
        } else {
            FCMAPI.register();

            CategoryObject.refreshAll(LoginFragment.this, new DownloadManager.Callback<Void>() {
                @Override
                public void onSuccess(@Nullable Void data) {
                    SharedPreferencesAPI.saveBoolean(FIRST_ENTER, true);
                    FensazoProfileObject.save(true);
                    AndroidUtils.onLogin();

                    startMainActivity(LoginFragment.this.getActivity());
                }

                @Override
                public void onError(Throwable t) {
                    try {
                        // A refresh error while offline shows a dialog whose OK button finishes
                        // the activity. Any other error shows a Toast.
                        if (!Connectivity.isConnected()) {
                            hideProgress();

                            new AlertDialog.Builder(LoginFragment.this.getActivity(), R.style.LightAlertDialogStyle).setMessage(R.string.no_connection)
                                    .setPositiveButton(R.string.ok, (d, w) -> finishActivity(d, w)).show();

                        } else {
                            hideProgress();

                            Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                    }
                }

                private void finishActivity(DialogInterface d, int w) {
                    LoginFragment.this.getActivity().finish();
                }
            });
        }
    }

    @OnClick(R.id.terms_text_view)
    public void onTermsClick() {
        // Reached from both the terms text view and the ClickableSpan, with the same country-code
        // fallback as onRegisterClick.
        final BrowserFragment b = new BrowserFragment();

        try {
            b.setArgs(getString(R.string.terms_and_conditions), "https://portal.example/terminos_mobile.php?countryCode=" + this.ccpInput.getSelectedCountryNameCode());
        } catch (Exception e) {
            b.setArgs(getString(R.string.terms_and_conditions), "https://portal.example/terminos_mobile.php");
        }

        AndroidUtils.openFragment(getActivity(), b);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
