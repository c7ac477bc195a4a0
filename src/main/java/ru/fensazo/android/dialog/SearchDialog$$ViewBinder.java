/*
 * Connects SearchDialog's views and listeners to an inflated layout and returns an unbinder that
 * undoes the connection. bind looks up the search field, progress view, list and clear button as
 * required views and the back button as optional. It stores the views in the dialog's fields and
 * routes editor actions to amountAction, text changes to queryChanged, clear clicks to clearQuery
 * and back clicks to hide. InnerUnbinder keeps the views whose listeners it must detach, and its
 * unbind may run once per bind.
 */
package ru.fensazo.android.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class SearchDialog$$ViewBinder<T extends SearchDialog> implements ViewBinder<T> {
    /**
     * Clears the views and listeners bound by this binder.
     *
     * @param <T> A type which was bound
     */
    public static class InnerUnbinder<T extends SearchDialog> implements Unbinder {
        /**
         * Set to null by the first unbind, so a second call throws.
         */
        public SearchDialog target;
        public View searchEditView;
        public View clearButton;
        public View backButton;

        public InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            if (target == null)
                throw new IllegalStateException("Bindings already cleared.");

            unbind((T) target);
            target = null;
        }

        /**
         * Detaches the listeners set in bind and nulls the dialog's three view fields; the back
         * button is skipped when the layout had none.
         */
        public void unbind(T view) {
            ((TextView) searchEditView).setOnEditorActionListener(null);
            ((TextView) searchEditView).addTextChangedListener(null);
            view.mSearchEditText = null;
            view.progressBar = null;
            view.recyclerView = null;
            clearButton.setOnClickListener(null);

            if (backButton != null)
                backButton.setOnClickListener(null);
        }
    }

    /**
     * Creates the unbinder that keeps the bound views and clears them later.
     *
     * @param target A bound dialog
     */
    public InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);

        View view;
        // findRequiredView throws when the layout lacks the id, and the description string names
        // the affected members in that error.
        view = finder.findRequiredView(source, R.id.search_edit_text, "field 'mSearchEditText', method 'amountAction', and method 'queryChanged'");
        target.mSearchEditText = finder.castView(view, R.id.search_edit_text, "field 'mSearchEditText'");

        // Kept here so unbind can still reach this view's listeners after the dialog's field has
        // been nulled.
        unbinder.searchEditView = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the action id is passed on; the return value tells the editor whether the
                // action was consumed.
                return target.amountAction(actionId);
            }
        });

        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // This fires on every edit, so each keystroke posts another delayed update in the
                // dialog.
                target.queryChanged(finder.castParam(text, "onTextChanged", 0, "queryChanged", 0));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
        target.progressBar = view;

        view = finder.findRequiredView(source, R.id.search_recycler_view, "field 'recyclerView'");
        target.recyclerView = finder.castView(view, R.id.search_recycler_view, "field 'recyclerView'");

        view = finder.findRequiredView(source, R.id.clear_button, "method 'clearQuery'");
        unbinder.clearButton = view;
        // The debouncing listener ignores a second click that arrives right after the first, so a
        // double tap clears only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.clearQuery();
            }
        });

        // Layouts without a back button are allowed; then no listener is set and
        // unbinder.backButton stays null.
        view = finder.findOptionalView(source, R.id.back_button, null);

        if (view != null) {
            unbinder.backButton = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clicked) {
                    target.hide();
                }
            });
        }

        return unbinder;
    }

}
