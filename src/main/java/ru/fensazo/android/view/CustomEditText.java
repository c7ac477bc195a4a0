/*
 * Edit text that loads its typeface from an asset, keeps its cursor visible and sends error
 * messages to an attached TextInputLayout. Each constructor sets the font, from the default asset
 * or from the styleable attribute, then forces the cursor on. Errors go to the layout given to
 * setInputLayout; without one, both setError overloads do nothing, so the field itself never shows
 * an error.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import ru.fensazo.android.R;

public class CustomEditText extends AppCompatEditText {
    public TextInputLayout inputLayout;

    public CustomEditText(Context context) {
        super(context);
        setCustomFont(context, getResources().getString(R.string.font_ptsans));

        showCursor();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);

        showCursor();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);

        showCursor();
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Uses the CustomTextView styleable with the font path at index 0; a null path falls back
        // to the default font inside setCustomFont.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        String fontName = a.getString(0);
        setCustomFont(context, fontName);

        a.recycle();
    }

    public final void showCursor() {
        setCursorVisible(true);
    }

    /**
     * Returns false and leaves the typeface as it was when the asset cannot be loaded.
     */
    public boolean setCustomFont(Context context, String assetPath) {
        Typeface tf = null;
        try {
            if (assetPath != null)
                tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            else
                tf = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.font_ptsans));
        } catch (Exception e) {
            return false;
        }

        setTypeface(tf);
        return true;
    }

    public TextInputLayout getInputLayout() {
        return inputLayout;
    }

    public void setInputLayout(TextInputLayout inputLayout) {
        this.inputLayout = inputLayout;
    }

    @Override
    public void setError(CharSequence error) {
        if (getInputLayout() == null)
            return;

        // Passing null clears the layout's error, as TextInputLayout.setError does.
        getInputLayout().setError(error);
    }

    public void setError(@StringRes int errorString) {
        if (getInputLayout() == null)
            return;

        // An invalid resource id makes getString throw; the exception is printed and no error is
        // set.
        try {
            getInputLayout().setError(getContext().getString(errorString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
