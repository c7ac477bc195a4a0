/*
 * Shows a sign-in form for one partner and sends its values to the login or password-recovery
 * endpoints. onViewCreated reads a PartnerObject from the fragment arguments, builds a label and
 * an editor for each partner field into loginFields, and styles the header by whether the partner
 * is internal. The sign-in and recovery handlers validate editors by child position, read the
 * first one or two editors, and enqueue API calls whose callbacks restore the UI or report errors.
 * A successful sign-in stores the token and refreshes app state. Every path shares one error text
 * view and one progress indicator.
 */
package ru.fensazo.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.santalu.maskara.Mask;
import com.santalu.maskara.MaskChangedListener;
import com.santalu.maskara.MaskStyle;
import com.santalu.maskara.widget.MaskEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.PartnerFieldObject;
import ru.fensazo.android.api.object.PartnerObject;
import ru.fensazo.android.api.object.SendPasswordResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.ImageUtils;

public class ParceiroLoginFragment extends BaseFragment {

    @BindView(R.id.signin_with_partner_error)
    protected
    TextView signinWithPartnerError;

    @BindView(R.id.partner_header_layout)
    protected
    LinearLayout partnerHeaderLayout;

    @BindView(R.id.message_activated)
    protected
    LinearLayout messageActivatedLayout;

    @BindView(R.id.partner_text_view)
    protected
    TextView partnerTextView;

    @BindView(R.id.partner_image_view)
    protected
    ImageView partnerImageView;

    @BindView(R.id.login_fields)
    protected
    LinearLayout loginFields;

    @BindView(R.id.signin_with_partner_button)
    protected
    Button signinWithPartnerButton;

    @BindView(R.id.login_type_icon)
    protected
    ImageView loginTypeIcon;

    @BindView(R.id.login_type_title)
    protected
    TextView loginTypeTitle;

    @BindView(R.id.login_type_description)
    protected
    TextView loginTypeDescription;

    @BindView(R.id.login_help_description)
    protected
    TextView loginHelpDescription;

    @BindView(R.id.recover_pass)
    protected
    TextView recoverPass;

    @Nullable
    @BindView(R.id.link_ayuda)
    TextView linkAyuda;


    @BindView(R.id.terms_text_view)
    TextView termsView;

    /**
     * Sent once to the analytics strategy in onViewCreated.
     */
    protected int screenNameId = R.string.analytic_screen_authorizationscreen_partner_login;

    /**
     * Null until onViewCreated reads it from the arguments. Every method that walks partner.fields
     * or reads partner.name depends on it being set by then.
     */
    public PartnerObject partner;

    /**
     * Adds a label and a MaskEditText per entry of partner.fields to loginFields, in list order. Order
     * matters because sign-in and recovery read values by child position, not by field name.
     */
    public final void addFieldViews() {
        for (PartnerFieldObject p : partner.fields) {
            // Each pass appends two children, a label and then an editor, so field i's editor sits
            // at child 2i+1. validateFields depends on this layout.
            TextView textView = new TextView(new ContextThemeWrapper(getContext(), R.style.LoginLabelStyle), null, 0);
            textView.setTextColor(Color.BLACK);
            textView.setText(p.label);
            textView.setClickable(false);
            LinearLayout.LayoutParams linearLayoutParamsLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParamsLabel.bottomMargin = AndroidUtils.dpToPx(1);
            loginFields.addView(textView, linearLayoutParamsLabel);
            MaskEditText editText = new MaskEditText(new ContextThemeWrapper(getContext(), R.style.LoginEditTextStyle), null, 0);
            editText.setTextColor(Color.BLACK);
            editText.setBackgroundColor(Color.WHITE);
            editText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_white_90_percent_filled));
            // Hint, input type and either a mask or a length limit are applied before the editor
            // is added.
            configureField(editText, p);
            LinearLayout.LayoutParams linearLayoutParamsEdit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParamsEdit.height = AndroidUtils.dpToPx(40);
            linearLayoutParamsEdit.topMargin = AndroidUtils.dpToPx(10);
            // This margin is given in raw pixels, while the other sizes here pass through dpToPx.
            linearLayoutParamsEdit.bottomMargin = 50;
            loginFields.addView(editText, linearLayoutParamsEdit);
        }
    }

    @OnClick(R.id.back_image_view)
    public void backImageView() {
        // Back navigation is handed to the host activity.
        getActivity().onBackPressed();
    }

    /**
     * type is compared in lower case against three groups of names, and the groups do not overlap,
     * so at most one input type applies. For example "Phone" gives a numeric keyboard. A null or
     * unlisted type keeps the editor's default input type.
     */
    public final void configureField(MaskEditText editText, final PartnerFieldObject field) {
        editText.setHint(field.placeHolder);
        if (field.type != null && field.type.toLowerCase().equals("password")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTypeface(Typeface.DEFAULT);
        }
        if (field.type != null && (field.type.toLowerCase().equals("texto") || field.type.toLowerCase().equals("string") || field.type.toLowerCase().equals("email"))) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (field.type != null && (field.type.toLowerCase().equals("numeric") || field.type.toLowerCase().equals("msisdn") || field.type.toLowerCase().equals("celular") || field.type.toLowerCase().equals("phone"))) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (field.mask != null && !field.mask.equals("")) {
            // The mask's slot character is the first character of prefixMask, or '_' when
            // prefixMask is null or empty. For example prefixMask "#x" gives '#'.
            final char placeholder = field.prefixMask != null && !field.prefixMask.equals("") ? field.prefixMask.charAt(0) : '_';
            try {
                final String maskPattern = field.mask;
                final Mask maskFormat = new Mask(maskPattern, placeholder, MaskStyle.PERSISTENT);
                // A one-element array lets the focus listener, which can only capture effectively
                // final locals, swap in a new listener and still remove the current one on a later
                // focus change.
                final MaskChangedListener[] maskListener = { new MaskChangedListener(maskFormat) };
                editText.addTextChangedListener(maskListener[0]);

                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        final MaskEditText editText = (MaskEditText) view;
                        // When an empty editor gains focus, the persistent mask is reinstalled and
                        // the text is set to the pattern, so the template shows. When it loses
                        // focus while still empty, the completable style is installed and the text
                        // cleared, so the hint shows again.
                        if (b && editText.getUnMasked().equals("")) {
                            editText.removeTextChangedListener(maskListener[0]);
                            maskListener[0] = new MaskChangedListener(new Mask(maskPattern, placeholder, MaskStyle.PERSISTENT));
                            editText.addTextChangedListener(maskListener[0]);
                            editText.setText(maskPattern);
                        } else if (!b && editText.getUnMasked().equals("")) {
                            editText.removeTextChangedListener(maskListener[0]);
                            maskListener[0] = new MaskChangedListener(new Mask(maskPattern, placeholder, MaskStyle.COMPLETABLE));
                            editText.addTextChangedListener(maskListener[0]);
                            editText.setText("");
                        }

                        if (b) {
                            // On focus the cursor moves to the first slot character, the first
                            // unfilled position. The move is posted to run after the focus and
                            // text handling in progress.
                            final int index = editText.getMasked().indexOf(placeholder);
                            if (index != -1) {
                                editText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        editText.setSelection(index);
                                    }
                                });
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception raised while setting up the mask is logged, and the editor keeps
                // whatever setup happened before it.
                Log.d("Error", e.toString());
            }
        } else if (field.maxSize != null){
            // The existing filters are kept and the length filter is appended. For example maxSize
            // 11 stops input at 11 characters.
            List<InputFilter> filterList = new ArrayList<InputFilter>(Arrays.asList(editText.getFilters()));
            filterList.add(new InputFilter.LengthFilter(field.maxSize));
            InputFilter[] newFilters = filterList.toArray(new InputFilter[0]);
            editText.setFilters(newFilters);
        }

    }

    /**
     * result starts true. With a regex, the whole text must match, since String.matches anchors
     * both ends, and empty text fails when required. With a mask, result is then replaced by
     * isDone(), so the regex outcome stops counting. Without a mask, empty required text fails. On
     * failure the field's own error is shown in the shared view. This method never hides that
     * view, so callers clear it first.
     */
    public final boolean validateField(PartnerFieldObject partnerFieldObject, MaskEditText maskedEditText) {
        boolean result = true;
        if ((partnerFieldObject.regex != null && !partnerFieldObject.regex.equals(""))) {
            // Example: regex "\\d{11}" with text "1234" gives false.
            result = maskedEditText.getText().toString().matches(partnerFieldObject.regex);

            if (maskedEditText.getText().toString().equals("") && partnerFieldObject.required) {
                result = false;
            }
        }

        if (partnerFieldObject.mask != null && !partnerFieldObject.mask.equals("")) {
            result = !maskedEditText.getUnMasked().equals("");
            result = maskedEditText.isDone();

        } else if (maskedEditText.getText().toString().equals("") && partnerFieldObject.required) {
            result = false;
        }

        if (!result) {
            signinWithPartnerError.setText(partnerFieldObject.error);
            signinWithPartnerError.setVisibility(View.VISIBLE);
        }
        return result;
    }

    /**
     * Validates every field, in list order.
     */
    public final boolean validateForm() {
        return validateFields(false);
    }

    /**
     * Returns false at the first invalid field, so only that field's error is shown. With stop
     * true it returns right after field 0 passes, which checks only the login field. A child that
     * is not a MaskEditText is skipped without validation.
     */
    public final boolean validateFields(boolean stop) {
        // counter starts at 1 and grows once per pass, so i + counter is 1, 3, 5 for i = 0, 1, 2,
        // which are the editor positions addFieldViews creates.
        int counter = 1;

        for (int i = 0; i < partner.fields.size(); i++) {
            if (loginFields.getChildAt(i + counter) instanceof MaskEditText) {

                if (!validateField(partner.fields.get(i), (MaskEditText) loginFields.getChildAt(i + counter))) {
                    return false;
                }
                if (stop) {
                    if (i == 0) {
                        return true;
                    }
                }
            }

            counter++;
        }

        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @OnClick(R.id.link_ayuda)
    public void onHelpClick() {
        // Opens the help page inside a BrowserFragment titled with help_menu_text.
        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArgs(getString(R.string.help_menu_text), "https://portal.example/loginhelp_mobile.php");
        AndroidUtils.openFragment(getActivity(), browserFragment);
    }

    @OnClick(R.id.recover_pass)
    public void onRecoverPass() {
        // The error view is reset first because validateField only ever sets it.
        signinWithPartnerError.setText("");
        signinWithPartnerError.setVisibility(View.GONE);
        // Only field 0 is validated, since recovery sends only the login.
        if (!validateFields(true)) {
            return;
        }
        String login = "";

        // The login is the first MaskEditText among the children. It is
        // unmasked when field 0 has a mask and raw text otherwise.
        for (int i = 0; i < loginFields.getChildCount(); i++) {
            if (loginFields.getChildAt(i) instanceof MaskEditText) {
                if (partner.fields.get(0).mask != null && !partner.fields.get(0).mask.equals("")) {
                    login = ((MaskEditText) loginFields.getChildAt(i)).getUnMasked();
                } else {
                    login = ((MaskEditText) loginFields.getChildAt(i)).getText().toString();
                }
                break;
            }
        }

        // Each callback branch below hides this progress indicator again.
        showProgress();

        // The callback needs an effectively final copy of the login.
        final String enteredLogin = login;

        enqueue(FensazoApi.getApi().sendPassword(login), new FragmentResponseCallback<SendPasswordResponse>(this) {

            @Override
            public void onSuccess(final SendPasswordResponse response) {
                // A null response or sent == false is reported like a failed request.
                if (response != null && response.sent) {

                    hideProgress();
                    Pattern pattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
                    Matcher matcher = pattern.matcher(enteredLogin);
                    boolean matchFound = matcher.matches();

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(!matchFound?R.layout.forgot_pass_ok_dialog:R.layout.forgot_pass_email_ok_dialog, null);

                    dialogBuilder.setView(dialogView);

                    // show() returns the dialog, and the OK button needs it in order to dismiss
                    // it.
                    final AlertDialog b = dialogBuilder.show();

                    TextView okButton = dialogView.findViewById(R.id.ok);
                    okButton.setOnClickListener(v->{
                        b.dismiss();
                    });
                } else {
                    // Any exception from these UI updates is logged, not rethrown.
                    try {
                        hideProgress();
                        signinWithPartnerError.setText(R.string.auth_incorrect);
                        signinWithPartnerError.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                try {
                    hideProgress();
                    signinWithPartnerError.setText(R.string.auth_incorrect);
                    signinWithPartnerError.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }
            }
        });
    }

    @OnClick(R.id.signin_with_partner_button)
    public void onSigIn() {
        signinWithPartnerError.setText("");
        signinWithPartnerError.setVisibility(View.GONE);
        // Disabled to block repeat submits. The button is re-enabled when validation fails here,
        // and in releaseUi.
        signinWithPartnerButton.setEnabled(false);
        if (!validateForm()) {
            signinWithPartnerButton.setEnabled(true);
            return;
        }
        // Internal partners send the literal text "null" as the partner payload.
        String partnersBase64 = "null";
        if (!partner.internalPartner) {
            Map<String, PartnerObject> map = new HashMap<String, PartnerObject>();
            map.put("partner", partner);

            Gson gson = new Gson();
            // The payload is a JSON object with the single key "partner". getBytes uses the
            // platform default charset, and Base64.DEFAULT wraps its output with newlines.
            String json = gson.toJson(map);

            byte[] partnerBytes = json.getBytes();
            partnersBase64 = new String(Base64.encode(partnerBytes, Base64.DEFAULT));
        }

        // Progress is hidden in onError, right away on success for the "cpf ou cnpj" partner, and
        // otherwise by the refreshUserInfo callbacks.
        showProgress();

        int count = 0;
        String username = "";
        String password = "";

        // username is the first MaskEditText, unmasked when field 0 has a mask, and password the
        // second. password is always the raw text, including any mask characters.
        for (int i = 0; i < loginFields.getChildCount(); i++) {
            if (loginFields.getChildAt(i) instanceof MaskEditText) {
                if (count == 0) {
                    if (partner.fields.get(0).mask != null && !partner.fields.get(0).mask.equals("")) {
                        username = ((MaskEditText) loginFields.getChildAt(i)).getUnMasked();
                    } else {
                        username = ((MaskEditText) loginFields.getChildAt(i)).getText().toString();
                    }
                    count++;
                } else if (count == 1) {
                    password = ((MaskEditText) loginFields.getChildAt(i)).getText().toString();
                    count++;
                }
            }
        }

        // Inside the anonymous callback and its lambda, this is the callback, so the fragment is
        // kept here to pass to refreshUserInfo.
        final ParceiroLoginFragment self = this;

        enqueue(FensazoApi.getApi().creditUserLogin(username, password, partnersBase64), new FragmentResponseCallback<FensazoTokenObject>(this) {

            @Override
            public void onSuccess(final FensazoTokenObject response) {
                // The app id is read only after the response token is saved. Analytics and the API
                // client are then reset and categories reloaded before the user info refresh is
                // scheduled.
                FensazoProfileObject.skipAuth = false;
                SharedPreferencesAPI.saveBoolean("FIRST_ENTER", true);
                FensazoTokenObject.save(response);
                SharedPreferencesAPI.saveInt("API_APP_ID", FensazoTokenObject.getAppId());
                BaseFensazoApp.resetGA();
                FensazoApi.resetApi();
                reloadCategories();
                AndroidUtils.hideSoftKeyboard(getActivity());
                // Only the "cpf ou cnpj" partner hides progress at once and shows the activation
                // message. For other partners the progress stays until the delayed refresh reports
                // back.
                if (getPartner(ParceiroLoginFragment.this).name.equalsIgnoreCase("cpf ou cnpj")) {
                    hideProgress();
                    messageActivatedLayout.setVisibility(View.VISIBLE);
                }
                // Waits 3000 ms, without blocking the thread, before user info is refreshed.
                new Handler(Looper.getMainLooper()).postDelayed(() -> LoginFragment.refreshUserInfo(self, new DownloadManager.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                    }
                }), 3000);
            }

            @Override
            public void onError(int code, String message) {
                try {
                    hideProgress();
                    signinWithPartnerError.setText(getString(R.string.select_partner_login_account_error));
                    signinWithPartnerError.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }
            }

            @Override
            public void releaseUi() {
                try {
                    signinWithPartnerButton.setEnabled(true);
                } catch (Exception e) {
                    Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                }
            }
        });
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.partner_login_fragment;
    }

    @Optional
    @OnClick(R.id.terms_text_view)
    public void onTermsClick() {
        // Opens the terms page inside a BrowserFragment titled with terms_and_conditions.
        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArgs(getString(R.string.terms_and_conditions), "https://portal.example/terminos_mobile.php");
        AndroidUtils.openFragment(getActivity(), browserFragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any stored token is cleared before the new login starts.
        FensazoTokenObject.clear();
        BaseFensazoApp.getAnalyticsStrategy().sendScreen(screenNameId);

        // The "partner" argument must be present, because partner.name is used on the next lines.
        partner = (PartnerObject) getArguments().getSerializable("partner");
        // The button is deactivated while the field editors are built, and activated again
        // afterwards.
        signinWithPartnerButton.setActivated(false);
        partnerTextView.setText(partner.name);


        messageActivatedLayout.setVisibility(View.GONE);
        // Hidden again in both branches below: by the Glide listener for external partners, or at
        // once for internal ones.
        showProgress();
        addFieldViews();

        signinWithPartnerButton.setActivated(true);

        // External partners show the help description, hide password recovery and load the partner
        // icon.
        if(!partner.internalPartner){
            loginHelpDescription.setVisibility(View.VISIBLE);
            recoverPass.setVisibility(View.GONE);

            // On success the callback returns false, so Glide updates the view itself. On failure
            // it returns true and the icon becomes a text drawable built from the partner name.
            ImageUtils.loadImage(getBaseActivity(), partner.ico, partnerImageView, 0, new RequestListener<String>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object onLoadFailed, Target<String> target, boolean isFirstResource) {
                    partnerImageView.setImageDrawable(ImageUtils.getTextDrawable(getPartner(ParceiroLoginFragment.this).name, BaseActivity.getCurrentActiveActivity()));
                    hideProgress();
                    return true;
                }

                @Override
                public boolean onResourceReady(String resource, Object model, Target<String> target, DataSource dataSource, boolean isFirstResource) {
                    hideProgress();
                    return false;
                }
            });
        }else{
            // For internal partners the header image and name are hidden, and the login-type
            // section is filled by a case-insensitive match on the name. A name other than the
            // three below leaves that section as the layout defines it. Recovery shows for celular
            // and email and is hidden for "cpf ou cnpj".
            hideProgress();

            loginHelpDescription.setVisibility(View.GONE);

            partnerImageView.setVisibility(View.GONE);
            partnerTextView.setVisibility(View.GONE);
            if(partner.name.equalsIgnoreCase("celular")) {
                loginTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.celular));
                loginTypeTitle.setText(partner.name);
                loginTypeDescription.setText(R.string.login_button_celular_signin_desc);
                recoverPass.setText(R.string.forgot_pass_celular);
                recoverPass.setVisibility(View.VISIBLE);
            }else if(partner.name.equalsIgnoreCase("email")){
                loginTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.email));
                loginTypeTitle.setText(partner.name);
                loginTypeDescription.setText(R.string.login_button_email_signin_desc);
                recoverPass.setText(R.string.forgot_pass_email);
                recoverPass.setVisibility(View.VISIBLE);
            }else if(partner.name.equalsIgnoreCase("cpf ou cnpj")){
                loginTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.cpf));
                loginTypeTitle.setText(R.string.auth_com_cpf);
                loginTypeDescription.setText(R.string.login_button_cpfcnpj_signin_desc);
                recoverPass.setVisibility(View.GONE);
            }
        }
    }

    /**
     * initFromCache runs first. Either way refreshAll is called with the same callback, which
     * ignores success and shows any error message as a short toast.
     */
    public void reloadCategories() {
        if (CategoryObject.initFromCache()) {
            CategoryObject.refreshAll(ParceiroLoginFragment.this, new DownloadManager.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            CategoryObject.refreshAll(ParceiroLoginFragment.this, new DownloadManager.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Static accessor that the callbacks use to read the fragment's partner.
     */
    public static PartnerObject getPartner(ParceiroLoginFragment instance){
        return instance.partner;
    }
}
