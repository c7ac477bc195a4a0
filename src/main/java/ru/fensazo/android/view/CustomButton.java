/*
 * Button that loads its typeface from an asset and, when its background has no pressed states,
 * fakes press feedback by dimming. The constructors set the font either from the default asset or
 * from the CustomTextView styleable, then initView decides whether to install the touch listener.
 * In that mode the touch listener, not the normal click path, calls the listener captured by
 * setOnClickListener, and setEnabled also uses alpha to show the disabled state.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import ru.fensazo.android.R;

public class CustomButton extends AppCompatButton {
    public boolean pressFeedback = false;
    public OnClickListener clickListener;

    /**
     * Dims to half alpha on press and restores it on release or cancel. It returns true for every
     * event, so the button's own click handling never runs, and the click fires on ACTION_UP
     * wherever the finger is lifted.
     */
    public OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                    setAlpha(1.0f);
                    // clickListener is whatever setOnClickListener last stored; when it is null,
                    // release only restores alpha.
                    if (clickListener != null) clickListener.onClick(view);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    setAlpha(1.0f);
                    break;
            }

            return true;
        }
    };

    public CustomButton(Context context) {
        super(context);
        // Without attributes there is no font to read, so the default asset named by
        // R.string.font_ptsans is used directly.
        setCustomFont(context, getResources().getString(R.string.font_ptsans));
        initView();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
        initView();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
        initView();
    }

    private void initView() {
        // Turn off stupid text transformation
        setTransformationMethod(null);

        // If bg isn't list
        if (!(getBackground() instanceof StateListDrawable)) {
            // Alpha feedback and the custom listener are used only when the background is not a
            // StateListDrawable.
            pressFeedback = true;
            setOnTouchListener(touchListener);
        }
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Reads the font path from index 0 of the CustomTextView styleable; an absent attribute
        // gives null, which setCustomFont turns into the default font. recycle releases the
        // TypedArray after the read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        String fontName = a.getString(0);
        setCustomFont(context, fontName);

        a.recycle();
    }

    /**
     * Returns false and keeps the current typeface when the asset cannot be loaded.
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

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Alpha marks the disabled state only in press-feedback mode, where no state-list
        // background is in use.
        if (pressFeedback) {
            if (enabled)
                setAlpha(1.0f);
            else
                setAlpha(0.5f);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);

        // Also stored here because the touch listener, which consumes all events, calls it on
        // release.
        this.clickListener = onClickListener;
    }
}
