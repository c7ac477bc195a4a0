/*
 * Wires the dialog's views into its fields by looking each one up by id in the source, and fails
 * when a required view is absent. Clicks on the sign-in view go to the dialog's onSigIn through a
 * debouncing listener. bind returns an InnerUnbinder that holds the dialog and the sign-in view.
 * Its unbind clears those same fields and the click listener, and it may run only once per bind.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.google.android.material.textfield.TextInputLayout;
import com.santalu.maskara.widget.MaskEditText;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomTextView;

public class ParceiroLoginDialog$$ViewBinder<T extends ParceiroLoginDialog>
        implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // The unbinder is created first so the sign-in view can be stored on it as soon as that
        // view is found.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        target.closeButton = (Button) finder.castView(
                (View) finder.findRequiredView(source, R.id.close_button, "field 'closeButton'"),
                R.id.close_button, "field 'closeButton'");
        target.subtitle = (CustomTextView) finder.castView(
                (View) finder.findRequiredView(source, R.id.subtitle, "field 'subtitle'"),
                R.id.subtitle, "field 'subtitle'");
        target.inputLayoutField1 = (TextInputLayout) finder.castView(
                (View) finder
                        .findRequiredView(source, R.id.field1_input_layout, "field 'inputLayoutField1'"),
                R.id.field1_input_layout, "field 'inputLayoutField1'");
        target.field1 = (MaskEditText) finder.castView(
                (View) finder.findRequiredView(source, R.id.field1, "field 'field1'"),
                R.id.field1, "field 'field1'");
        target.inputLayoutField2 = (TextInputLayout) finder.castView(
                (View) finder
                        .findRequiredView(source, R.id.field2_input_layout, "field 'inputLayoutField2'"),
                R.id.field2_input_layout, "field 'inputLayoutField2'");
        target.field2 = (MaskEditText) finder.castView(
                (View) finder.findRequiredView(source, R.id.field2, "field 'field2'"),
                R.id.field2, "field 'field2'");
        target.inputLayoutField3 = (TextInputLayout) finder.castView(
                (View) finder
                        .findRequiredView(source, R.id.field3_input_layout, "field 'inputLayoutField3'"),
                R.id.field3_input_layout, "field 'inputLayoutField3'");
        target.field3 = (MaskEditText) finder.castView(
                (View) finder.findRequiredView(source, R.id.field3, "field 'field3'"),
                R.id.field3, "field 'field3'");
        View view;
        // The sign-in view is fetched once and used both for the field and for the click listener,
        // so unbind can later detach the listener from that same view.
        view = (View) finder
                .findRequiredView(source, R.id.sign_in_button, "field 'signInButton' and method 'onSigIn'");
        target.signInButton = (Button) finder.castView(view, R.id.sign_in_button, "field 'signInButton'");
        unbinder.signInView = view;
        // A debouncing listener drops rapid repeat taps, so one press cannot start two sign-in
        // calls.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onSigIn();
            }
        });
        return unbinder;
    }

    public InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<T>(target);
    }

    public static class InnerUnbinder<T extends ParceiroLoginDialog> implements Unbinder {
        /**
         * Set to null once unbind has run, which lets a second call to unbind see that the
         * bindings were already cleared.
         */
        public T dialog;

        public View signInView;

        public InnerUnbinder(T target) {
            dialog = target;
        }

        @Override
        public final void unbind() {
            // Calling unbind twice throws instead of clearing the fields again.
            if (dialog == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            unbind(dialog);
            dialog = null;
        }

        public void unbind(T target) {
            target.closeButton = null;
            target.subtitle = null;
            target.inputLayoutField1 = null;
            target.field1 = null;
            target.inputLayoutField2 = null;
            target.field2 = null;
            target.inputLayoutField3 = null;
            target.field3 = null;
            // signInView is set during bind, so this unbind must follow a bind on the same
            // instance.
            signInView.setOnClickListener(null);
            target.signInButton = null;
        }
    }
}
