/*
 * Binds the login fragment's layout views to its fields and routes their clicks to its handler
 * methods, in ButterKnife's binding style. bind looks up each view through the Finder, casts it to
 * the field's type and stores it on the target. For clickable views it also keeps the raw View in
 * an InnerUnbinder and attaches a DebouncingOnClickListener that calls the matching fragment
 * method. The returned InnerUnbinder reverses all of this: it clears every listener that bind set
 * and nulls every field that bind assigned. Views found with findOptionalView may be missing from
 * a layout, so both sides null-check them.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.facebook.login.widget.LoginButton;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomEditText;

/**
 * Holds no state of its own. Each bind call creates a new InnerUnbinder, so one binder instance
 * can serve any number of fragments.
 */
public class LoginFragment$$ViewBinder<T extends ru.fensazo.android.fragment.LoginFragment> implements ViewBinder<T> {
    /**
     * Keeps the target fragment and the raw View behind every clickable binding, so unbind can
     * detach listeners even after the fragment's typed fields are cleared. Required views are
     * non-null once bind returns. linkAyudaView and registerButtonView stay null when the layout
     * lacks those views.
     */
    public static class InnerUnbinder<T extends ru.fensazo.android.fragment.LoginFragment> implements Unbinder {
        /**
         * unbind() sets this to null, and a null value marks the bindings as already released.
         */
        public T fragment;
        public View backButtonView;
        public View signInAKButtonView;
        public View signInAKEmailButtonView;
        public View registerButtonView;
        public View headerView;
        public View linkAyudaView;
        public View forgotPassTextView;
        public View termsTextView;
        public View helpButtonView;
        public View signInButtonView;

        /**
         * Stores only the target. bind fills in the View fields as each lookup succeeds.
         */
        public InnerUnbinder(T target) {
            this.fragment = target;
        }

        @Override
        public final void unbind() {
            T fragment = this.fragment;
            if (fragment != null) {
                unbind(fragment);
                this.fragment = null;
                return;
            }
            throw new IllegalStateException("Bindings already cleared.");
        }

        /**
         * Detaches listeners through the stored raw views rather than the fragment's fields,
         * because those fields are nulled in this same pass. Required views are used without a
         * check, since findRequiredView throws inside bind when one is missing. linkAyuda and the
         * register button are checked because they are optional.
         */
        public void unbind(T fragment) {
            fragment.loginBackgroundImage = null;
            this.signInButtonView.setOnClickListener(null);
            fragment.signInButton = null;
            this.signInAKButtonView.setOnClickListener(null);
            fragment.signInAKButton = null;
            this.signInAKEmailButtonView.setOnClickListener(null);
            fragment.signInAKEmailButton = null;
            this.headerView.setOnClickListener(null);
            fragment.header = null;
            this.backButtonView.setOnClickListener(null);
            fragment.backButton = null;
            this.termsTextView.setOnClickListener(null);
            fragment.termsView = null;
            // Null when the layout has no link_ayuda; in that case bind attached no listener
            // either.
            View view = this.linkAyudaView;
            if (view != null) {
                view.setOnClickListener(null);
            }
            fragment.linkAyuda = null;
            fragment.emailInput = null;
            fragment.emailInputLayout = null;
            fragment.passwordInput = null;
            fragment.passwordInputLayout = null;
            this.forgotPassTextView.setOnClickListener(null);
            fragment.forgotPassText = null;
            fragment.loginRegisterBottomText = null;
            this.helpButtonView.setOnClickListener(null);
            fragment.helpButton = null;
            fragment.loginButtonView = null;
            fragment.loginButton = null;
            fragment.ccpInput = null;
            // Same optional handling as linkAyudaView: no view means no listener to remove.
            View view2 = this.registerButtonView;
            if (view2 != null) {
                view2.setOnClickListener(null);
            }
            fragment.registerButton = null;
        }
    }

    /**
     * Kept as a separate public method, so a subclass binder can return its own InnerUnbinder
     * type.
     */
    public InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        // Optional background image. When the view is absent, the field is left null, and the
        // fragment null-checks it before use.
        target.loginBackgroundImage = (ImageView) finder.castView((View) finder.findOptionalView(source, R.id.login_background, null), R.id.login_background, "field 'loginBackgroundImage'");
        // One lookup serves three uses: the typed field, the unbinder's copy and the click target.
        View view = (View) finder.findRequiredView(source, R.id.sign_in_button, "field 'signInButton' and method 'onSignInClick'");
        target.signInButton = (Button) finder.castView(view, R.id.sign_in_button, "field 'signInButton'");
        unbinder.signInButtonView = view;
        // DebouncingOnClickListener forwards to doClick and drops repeated clicks that arrive in
        // quick succession. This keeps a double tap on sign-in from starting two logins.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSignInClick();
            }
        });
        View view2 = (View) finder.findRequiredView(source, R.id.sign_in_button_ak, "field 'signInAKButton' and method 'onSignInAKClick'");
        target.signInAKButton = (Button) finder.castView(view2, R.id.sign_in_button_ak, "field 'signInAKButton'");
        unbinder.signInAKButtonView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSignInAKClick();
            }
        });
        View view3 = (View) finder.findRequiredView(source, R.id.sign_in_button_ak_email, "field 'signInAKEmailButton' and method 'onSignInAKEmailClick'");
        target.signInAKEmailButton = (Button) finder.castView(view3, R.id.sign_in_button_ak_email, "field 'signInAKEmailButton'");
        unbinder.signInAKEmailButtonView = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSignInAKEmailClick();
            }
        });
        // The header doubles as the skip-authorisation control: tapping it runs onSkipAuth.
        View view4 = (View) finder.findRequiredView(source, R.id.login_header, "field 'header' and method 'onSkipAuth'");
        target.header = (TextView) finder.castView(view4, R.id.login_header, "field 'header'");
        unbinder.headerView = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSkipAuth();
            }
        });
        View view5 = (View) finder.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onBackClick'");
        target.backButton = (TextView) finder.castView(view5, R.id.back_button, "field 'backButton'");
        unbinder.backButtonView = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBackClick();
            }
        });
        View view6 = (View) finder.findRequiredView(source, R.id.terms_text_view, "field 'termsView' and method 'onTermsClick'");
        target.termsView = (TextView) finder.castView(view6, R.id.terms_text_view, "field 'termsView'");
        unbinder.termsTextView = view6;
        view6.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTermsClick();
            }
        });
        // link_ayuda is optional. Its listener and the unbinder's copy are set only when the view
        // exists, and it routes to the same onHelpClick as help_button.
        View view7 = (View) finder.findOptionalView(source, R.id.link_ayuda, null);
        target.linkAyuda = (TextView) finder.castView(view7, R.id.link_ayuda, "field 'linkAyuda'");
        if (view7 != null) {
            unbinder.linkAyudaView = view7;
            view7.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onHelpClick();
                }
            });
        }
        // The input views have no click handlers, so only the typed field is set and the unbinder
        // keeps nothing for them.
        target.emailInput = (CustomEditText) finder.castView((View) finder.findRequiredView(source, R.id.email_edit_text, "field 'emailInput'"), R.id.email_edit_text, "field 'emailInput'");
        target.emailInputLayout = (TextInputLayout) finder.castView((View) finder.findRequiredView(source, R.id.email_input_layout, "field 'emailInputLayout'"), R.id.email_input_layout, "field 'emailInputLayout'");
        target.passwordInput = (CustomEditText) finder.castView((View) finder.findRequiredView(source, R.id.password_edit_text, "field 'passwordInput'"), R.id.password_edit_text, "field 'passwordInput'");
        target.passwordInputLayout = (TextInputLayout) finder.castView((View) finder.findRequiredView(source, R.id.password_input_layout, "field 'passwordInputLayout'"), R.id.password_input_layout, "field 'passwordInputLayout'");
        View view8 = (View) finder.findRequiredView(source, R.id.forgot_pass_text, "field 'forgotPassText' and method 'onForgotPassText'");
        target.forgotPassText = (TextView) finder.castView(view8, R.id.forgot_pass_text, "field 'forgotPassText'");
        unbinder.forgotPassTextView = view8;
        view8.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onForgotPassText();
            }
        });
        // Optional bottom text, left null when the layout lacks register_text.
        target.loginRegisterBottomText = (TextView) finder.castView((View) finder.findOptionalView(source, R.id.register_text, null), R.id.register_text, "field 'loginRegisterBottomText'");
        // help_button and link_ayuda both lead to onHelpClick.
        View view9 = (View) finder.findRequiredView(source, R.id.help_button, "field 'helpButton'");
        target.helpButton = (ImageView) finder.castView(view9, R.id.help_button, "field 'helpButton'");
        unbinder.helpButtonView = view9;
        view9.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onHelpClick();
            }
        });
        // The card that wraps the social LoginButton. The fragment hides it in onViewCreated.
        target.loginButtonView = (CardView) finder.castView((View) finder.findRequiredView(source, R.id.login_button_view, "field 'loginButtonView'"), R.id.login_button_view, "field 'loginButtonView'");
        target.loginButton = (LoginButton) finder.castView((View) finder.findRequiredView(source, R.id.login_button, "field 'loginButton'"), R.id.login_button, "field 'loginButton'");
        target.ccpInput = (CountryCodePicker) finder.castView((View) finder.findRequiredView(source, R.id.ccp, "field 'ccpInput'"), R.id.ccp, "field 'ccpInput'");
        // Optional registration button, handled the same way as link_ayuda.
        View view10 = (View) finder.findOptionalView(source, R.id.registrate_button, null);
        target.registerButton = (CustomButton) finder.castView(view10, R.id.registrate_button, "field 'registerButton'");
        if (view10 != null) {
            unbinder.registerButtonView = view10;
            view10.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onRegisterClick();
                }
            });
        }
        // Calling unbind() on this object releases what bind set; a second call throws.
        return unbinder;
    }
}
