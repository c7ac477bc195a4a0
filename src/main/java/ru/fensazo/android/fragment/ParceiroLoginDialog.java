/*
 * Shows a dialog where the user picks a partner from a searchable spinner and signs in with up to
 * three masked input fields. onStart either fetches the partner list or uses the one passed in,
 * and populateSpinner then fills the adapter. Choosing an item reconfigures each field's input
 * type, visibility, hint, length limit and mask from that partner's field definitions. onSigIn
 * validates the visible fields, encodes the selected partner as Base64 JSON, and sends it with the
 * text of the first two fields through the login fragment. On success it stores the returned token
 * and dismisses once the user info refresh ends.
 */
package ru.fensazo.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.santalu.maskara.Mask;
import com.santalu.maskara.MaskChangedListener;
import com.santalu.maskara.MaskStyle;
import com.santalu.maskara.widget.MaskEditText;

import gr.escsoft.michaelprimez.searchablespinner.SearchableSpinner;
import gr.escsoft.michaelprimez.searchablespinner.interfaces.IStatusListener;
import gr.escsoft.michaelprimez.searchablespinner.interfaces.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.PartnerFieldObject;
import ru.fensazo.android.api.object.PartnerObject;
import ru.fensazo.android.api.object.PartnersResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.PartnersListAdapter;
import ru.fensazo.android.view.CustomTextView;

public class ParceiroLoginDialog extends AlertDialog {
    /**
     * Built in populateSpinner and stays null if the partner list never arrives, which onSigIn
     * treats as no selection.
     */
    public PartnersListAdapter adapter;
    /**
     * Raw list of partner names handed to the adapter; collectPartnerNames clears and refills this
     * same instance.
     */
    public final ArrayList partnerNames = new ArrayList();

    /**
     * Holds at most one mask watcher per field; replaceMaskListener removes the stored one before
     * adding another, so watchers do not pile up across partner or focus changes.
     */
    private final HashMap<MaskEditText, TextWatcher> maskListeners = new HashMap<>();

    @BindView(R.id.subtitle)
    CustomTextView subtitle;

    @BindView(R.id.field1_input_layout)
    TextInputLayout inputLayoutField1;

    @BindView(R.id.field1)
    MaskEditText field1;

    @BindView(R.id.field2_input_layout)
    TextInputLayout inputLayoutField2;

    @BindView(R.id.field2)
    MaskEditText field2;

    @BindView(R.id.field3_input_layout)
    TextInputLayout inputLayoutField3;

    @BindView(R.id.field3)
    MaskEditText field3;

    public OnItemSelectedListener itemSelectedListener =
            new OnItemSelectedListener() {
                @Override
                public void onItemSelected(View view, int position, long id) {
                    // A null item shows the subtitle and hides all three fields.
                    PartnerObject partnerItem = adapter.getPartnerItem(position);
                    if (partnerItem == null) {
                        subtitle.setVisibility(View.VISIBLE);
                        field1.setVisibility(View.GONE);
                        field2.setVisibility(View.GONE);
                        field3.setVisibility(View.GONE);
                    } else {
                        subtitle.setVisibility(View.GONE);
                        // Empty filter arrays drop any LengthFilter added for the previous
                        // partner, because applyFieldSettings appends to the filters the field
                        // already has.
                        field1.setFilters(new InputFilter[0]);
                        field2.setFilters(new InputFilter[0]);
                        field3.setFilters(new InputFilter[0]);

                        TextWatcher watcher =
                                new TextWatcher() {
                                    public void afterTextChanged(Editable s) {}

                                    public void beforeTextChanged(CharSequence s, int start,
                                                                  int count, int after) {
                                    }

                                    public void onTextChanged(CharSequence s, int start,
                                                              int before, int count) {}
                                };
                        field1.addTextChangedListener(watcher);
                        field2.addTextChangedListener(watcher);
                        field3.addTextChangedListener(watcher);

                        // Text is cleared before the input types and masks change, so old input is
                        // not carried into the next partner's fields.
                        field1.setText("");
                        field2.setText("");
                        field3.setText("");

                        field1.clearFocus();
                        field2.clearFocus();
                        field3.clearFocus();

                        // A type without a branch here leaves the input types from the previous
                        // selection in place; only msisdn, email and voucher set field2, and no
                        // branch sets field3.
                        if (partnerItem.type.equals("msisdn")) {
                            field1.setInputType(InputType.TYPE_CLASS_PHONE);
                            field2.setInputType(
                                    InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else if (partnerItem.type.equals("cpf")) {
                            field1.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else if (partnerItem.type.equals("cnpj")) {
                            field1.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else if (partnerItem.type.equals("email")) {
                            field1.setInputType(
                                    InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            field2.setInputType(
                                    InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else if (partnerItem.type.equals("voucher")) {
                            field1.setInputType(
                                    InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                            field2.setInputType(
                                    InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else if (partnerItem.type.equals("free-text")) {
                            field1.setInputType(InputType.TYPE_CLASS_TEXT);
                        }

                        // Visibility follows the number of field definitions. For example, 2
                        // definitions show field1 and field2, hide field3 and configure each shown
                        // field from its definition. More than three hides all fields, the same as
                        // zero.
                        switch (partnerItem.fields.size()) {
                            case 0:
                                field1.setVisibility(View.GONE);
                                field2.setVisibility(View.GONE);
                                field3.setVisibility(View.GONE);
                                break;
                            case 1:
                                field1.setVisibility(View.VISIBLE);
                                field2.setVisibility(View.GONE);
                                field3.setVisibility(View.GONE);
                                applyFieldSettings(field1, partnerItem.fields.get(0));
                                break;
                            case 2:
                                field1.setVisibility(View.VISIBLE);
                                field2.setVisibility(View.VISIBLE);
                                field3.setVisibility(View.GONE);
                                applyFieldSettings(field1, partnerItem.fields.get(0));
                                applyFieldSettings(field2, partnerItem.fields.get(1));
                                break;
                            case 3:
                                field1.setVisibility(View.VISIBLE);
                                field2.setVisibility(View.VISIBLE);
                                field3.setVisibility(View.VISIBLE);
                                applyFieldSettings(field1, partnerItem.fields.get(0));
                                applyFieldSettings(field2, partnerItem.fields.get(1));
                                applyFieldSettings(field3, partnerItem.fields.get(2));
                                break;
                            default:
                                field1.setVisibility(View.GONE);
                                field2.setVisibility(View.GONE);
                                field3.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onNothingSelected() {
                    // Hides the inputs but leaves the subtitle as it was.
                    field1.setVisibility(View.GONE);
                    field2.setVisibility(View.GONE);
                    field3.setVisibility(View.GONE);
                }
            };

    public PartnersResponse partnersResponse;
    public LoginFragment loginFragment;

    public SearchableSpinner spinner;

    @BindView(R.id.close_button)
    Button closeButton;

    @BindView(R.id.sign_in_button)
    Button signInButton;

    public ParceiroLoginDialog(Context context, PartnersResponse partnersResponse,
                               LoginFragment loginFragment) {
        super(context, android.R.style.Theme_Light);
        this.partnersResponse = partnersResponse;
        // partnersResponse may be null, in which case onStart fetches it.
        this.loginFragment = loginFragment;
    }

    /**
     * Each name is read in its own try, so one bad entry is logged and skipped; the outer try logs
     * and leaves the list empty when partnersResponse or its list is null.
     */
    public final void collectPartnerNames() {
        partnerNames.clear();
        try {
            for (int idx = 0; idx < partnersResponse.partners.size(); idx++) {
                try {
                    partnerNames.add(partnersResponse.partners.get(idx).name);
                } catch (Exception ex) {
                    Log.d("Error", ex.toString());
                }
            }
        } catch (Exception ex) {
            Log.d("Error", ex.toString());
        }
    }

    /**
     * Called by the selection listener for each visible field, after that field's filters were
     * reset and its text cleared. The previous mask watcher is removed first, so a field without a
     * mask ends up with none.
     */
    public final void applyFieldSettings(MaskEditText field, PartnerFieldObject field1) {
        field.setHint(field1.placeHolder);
        replaceMaskListener(field, null);
        if (field1.mask == null || field1.mask.equals("")) {
            field.setOnFocusChangeListener(null);
            // Appends maxSize as a LengthFilter to the field's current filters, which are empty
            // right after a selection.
            List<InputFilter> inputFilters = new ArrayList(Arrays.asList(field.getFilters()));
            inputFilters.add(new InputFilter.LengthFilter(field1.maxSize));
            field.setFilters(inputFilters.toArray(new InputFilter[0]));
        } else {
            // The first character of prefixMask is used as the slot character of the mask; with no
            // prefixMask, '_' is used.
            char placeHolder = (field1.prefixMask != null && !field1.prefixMask.equals("")) ?
                    field1.prefixMask.charAt(0) : '_';
            try {

                // PERSISTENT keeps the mask pattern visible in the text while typing. If building
                // the mask throws, the error is logged and the field keeps no mask watcher.
                Mask mask = new Mask(field1.mask, placeHolder, MaskStyle.PERSISTENT);
                replaceMaskListener(field, new MaskChangedListener(mask));

                field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        final MaskEditText editfield = (MaskEditText) view;
                        // On focus with nothing typed, a fresh PERSISTENT watcher is attached and
                        // the raw pattern is set as the text, so the slots appear.
                        if (hasFocus) {
                            if (editfield.getUnMasked().equals("")) {
                                Mask focusMask = new Mask(field1.mask, placeHolder, MaskStyle.PERSISTENT);
                                replaceMaskListener(editfield, new MaskChangedListener(focusMask));
                                editfield.setText(field1.mask);
                            }
                        } else if (!hasFocus) {
                            // On blur with nothing typed, a COMPLETABLE watcher replaces it and
                            // the text is emptied, so the field shows its hint instead of a bare
                            // pattern.
                            if (editfield.getUnMasked().equals("")) {
                                Mask blurMask = new Mask(field1.mask, placeHolder, MaskStyle.COMPLETABLE);
                                replaceMaskListener(editfield, new MaskChangedListener(blurMask));
                                editfield.setText("");
                            }
                        }
                        if (hasFocus) {
                            // The cursor goes to the first free slot; for example, with slot '_'
                            // and masked text '(__) ____', currPos is 1. setSelection is posted so
                            // it runs after the focus change and the text update have been
                            // applied.
                            final int currPos = editfield.getMasked().indexOf(placeHolder);
                            editfield.post(new Runnable() {
                                @Override
                                public void run() {
                                    editfield.setSelection(currPos);
                                }
                            });
                        }
                    }
                });
            } catch (Exception ex) {
                Log.d("Error", ex.toString());
            }
        }
    }

    /**
     * A null listener only removes the current watcher; otherwise the new watcher is attached and
     * remembered for the next swap.
     */
    private void replaceMaskListener(MaskEditText field, TextWatcher listener) {
        TextWatcher old = maskListeners.remove(field);
        if (old != null) {
            field.removeTextChangedListener(old);
        }
        if (listener != null) {
            field.addTextChangedListener(listener);
            maskListeners.put(field, listener);
        }
    }

    /**
     * Needs the spinner from onCreate and a non-null partnersResponse; a new adapter is built on
     * every call.
     */
    public final void populateSpinner() {
        collectPartnerNames();
        this.adapter = new PartnersListAdapter(this.getContext(), partnerNames, partnersResponse);

        spinner.setAdapter(this.adapter);
    }

    /**
     * Returns whether the field's input passes, and sets or clears the layout's error to match.
     */
    public final boolean validateField(PartnerFieldObject field, MaskEditText edit, TextInputLayout textLayout) {
        boolean validationResult = true;

        // A regex such as '.*' also matches empty text, so an empty required field is still failed
        // here.
        if (field.regex != null && !field.regex.equals("")) {
            validationResult = edit.getText().toString().matches(field.regex);
            if ((validationResult) && (edit.getText().toString().equals("")) && (field.required)) {
                validationResult = false;
            }
        }
        // Without a mask, empty text fails a required field whatever the regex said. With a mask,
        // the result is whatever isDone reports, which replaces the regex outcome.
        if (field.mask == null || field.mask.equals("")) {
            if (edit.getText().toString().equals("") && field.required) {
                validationResult = false;
            }
        } else {
            edit.getUnMasked().equals("");
            validationResult = edit.isDone();
        }

        // Clearing the error when the input is valid removes any message left from an earlier
        // attempt or from a failed server response.
        if (validationResult == false) {
            textLayout.setErrorEnabled(true);
            textLayout.setError(field.error);
        } else {
            textLayout.setErrorEnabled(false);
            textLayout.setError("");
        }
        return validationResult;
    }

    public final boolean validateFields(PartnerObject partner) {
        // Every field is checked so that each one shows its own error
        if (partner.fields.size() > 2) {
            boolean valid = validateField(partner.fields.get(2), field3, inputLayoutField3);
            if (!validateField(partner.fields.get(1), field2, inputLayoutField2))
                valid = false;
            if (!validateField(partner.fields.get(0), field1, inputLayoutField1))
                return false;
            return valid;
        } else if (partner.fields.size() > 1) {
            boolean valid = validateField(partner.fields.get(1), field2, inputLayoutField2);
            if (!validateField(partner.fields.get(0), field1, inputLayoutField1))
                return false;
            return valid;
        } else if (partner.fields.size() > 0) {
            if (!validateField(partner.fields.get(0), field1, inputLayoutField1))
                return false;
        }
        // Zero definitions count as valid, as does a single field that passes.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.parceiro_login_dialog);
        // Views must be bound before the lines below use them; the dialog itself is both the
        // target and the source.
        ButterKnife.bind(this, this);

        // The inputs stay hidden until a partner is selected.
        field1.setVisibility(View.GONE);
        field2.setVisibility(View.GONE);
        field3.setVisibility(View.GONE);

        // The spinner is looked up by id here because it is not one of the bound fields.
        spinner = (SearchableSpinner) findViewById(R.id.SearchableSpinner);
        spinner.setOnItemSelectedListener(itemSelectedListener);
        spinner.setStatusListener(new IStatusListener() {
            @Override
            public void spinnerIsOpening() {

            }

            @Override
            public void spinnerIsClosing() {

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParceiroLoginDialog.this.dismiss();
            }
        });
        // Let the dialog take focus and show the soft keyboard
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @OnClick(R.id.sign_in_button)
    public void onSigIn() {
        // Disabled at once so a second tap cannot send another login while this one is pending; it
        // is re-enabled on the early return or in releaseUi.
        signInButton.setEnabled(false);
        // adapter is null until the partner list has loaded, and in that case no partner counts as
        // selected.
        final PartnerObject partner = adapter == null ? null : adapter.getPartnerItem(spinner.getSelectedPosition());
        if (partner == null || !validateFields(partner)) {
            signInButton.setEnabled(true);
            return;
        }

        // The whole selected partner object is serialised under the key partner and then
        // Base64-encoded; Base64.DEFAULT adds line breaks to the output.
        HashMap map = new HashMap();
        map.put("partner", partner);
        String json = new Gson().toJson(map);
        String b64 = new String(Base64.encode(json.getBytes(), Base64.DEFAULT));

        loginFragment.showProgress();
        loginFragment.enqueue(
                FensazoApi.getApi().creditUserLogin(field1.getText().toString(),
                        field2.getText().toString(), b64),
                new FragmentResponseCallback<FensazoTokenObject>(loginFragment) {
                    @Override
                    public void onSuccess(FensazoTokenObject fensazoTokenObject) {
                        // These steps store the new session, and the API client is reset only
                        // after the token and app id have been saved.
                        FensazoProfileObject.skipAuth = false;
                        SharedPreferencesAPI.saveBoolean("FIRST_ENTER", true);
                        FensazoTokenObject.save(fensazoTokenObject);
                        SharedPreferencesAPI.saveInt("API_APP_ID", FensazoTokenObject.getAppId());
                        BaseFensazoApp.resetGA();
                        FensazoApi.resetApi();
                        AndroidUtils.hideSoftKeyboard(loginFragment.getActivity());
                        // The dialog is dismissed whether the refresh succeeds or fails, each time
                        // after progress is hidden.
                        LoginFragment.refreshUserInfo(loginFragment, new DownloadManager.Callback() {

                            @Override
                            public void onSuccess(Object object) {
                                // The dialog closes once the user info refresh finishes.
                                loginFragment.hideProgress();
                                ParceiroLoginDialog.this.dismiss();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                loginFragment.hideProgress();
                                ParceiroLoginDialog.this.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String error) {
                        try {
                            loginFragment.hideProgress();
                            // A failed login marks the layout of every defined field with that
                            // field's own error text; the code and message from the server are not
                            // shown.
                            if (partner.fields.size() > 2) {
                                inputLayoutField3.setErrorEnabled(true);
                                inputLayoutField3.setError(partner.fields.get(2).error);
                                inputLayoutField2.setErrorEnabled(true);
                                inputLayoutField2.setError(partner.fields.get(1).error);
                                inputLayoutField1.setErrorEnabled(true);
                                inputLayoutField1.setError(partner.fields.get(0).error);
                            } else if (partner.fields.size() > 1) {
                                inputLayoutField2.setErrorEnabled(true);
                                inputLayoutField2.setError(partner.fields.get(1).error);
                                inputLayoutField1.setErrorEnabled(true);
                                inputLayoutField1.setError(partner.fields.get(0).error);
                            } else if (partner.fields.size() > 0) {
                                inputLayoutField1.setErrorEnabled(true);
                                inputLayoutField1.setError(partner.fields.get(0).error);
                            }
                        } catch (Exception ex) {
                            String text = (ex.getMessage() == null) ? "no message" : ex.getMessage();
                            Log.d("Error", text);
                        }
                    }

                    @Override
                    public void releaseUi() {
                        try {
                            signInButton.setEnabled(true);
                        } catch (Exception ex) {
                            String text = (ex.getMessage() == null) ? "no message" : ex.getMessage();
                            Log.d("Error", text);
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a list from the caller, the partners are fetched. An error is only logged, the
        // adapter stays null, and onSigIn then returns early.
        if (partnersResponse == null) {
            loginFragment.showProgress();
            loginFragment.enqueue(FensazoApi.getApi().getPartners(),
                    new FragmentResponseCallback<PartnersResponse>(loginFragment) {
                        @Override
                        public void onSuccess(PartnersResponse partnersResponse) {
                            ParceiroLoginDialog.this.partnersResponse = partnersResponse;
                            populateSpinner();
                        }

                        @Override
                        public void onError(int code, String error) {
                            Log.d("onError", "Code: " + code + " Message: " + error);
                        }

                        @Override
                        public void releaseUi() {
                            // The progress shown above is hidden here rather than in onSuccess or
                            // onError.
                            loginFragment.hideProgress();
                        }
                    });
        } else {
            populateSpinner();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the spinner's search box closes that box.
        if (!spinner.isInsideSearchEditText(event)) {
            spinner.hideEdit();
        }
        return super.onTouchEvent(event);
    }
}
