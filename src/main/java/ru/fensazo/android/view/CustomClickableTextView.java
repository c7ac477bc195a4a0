/*
 * Text view with the same alpha-based press feedback as CustomButton, plus a left compound
 * drawable resized to a 20 dp square and tinted with the icon colour. Font handling comes from
 * CustomTextView. initView runs after its constructor, installs the touch listener when the
 * background is not a state list, and adjusts the drawable. Clicks in that mode reach the listener
 * saved by setOnClickListener through the touch listener.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

public class CustomClickableTextView extends CustomTextView {
    public boolean pressFeedback = false;
    public OnClickListener clickListener;

    /**
     * Returns true for every event, so the view's normal click path never runs; the saved listener
     * fires on ACTION_UP wherever the finger is lifted, after alpha goes back from 0.5 to 1.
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
                    if (clickListener != null) clickListener.onClick(view);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    setAlpha(1.0f);
                    break;
            }

            return true;
        }
    };

    public CustomClickableTextView(Context context) {
        super(context);
        initView();
    }

    public CustomClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CustomClickableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Turn off stupid text transformation
        setTransformationMethod(null);

        // If bg isn't list
        if (!(getBackground() instanceof StateListDrawable)) {
            pressFeedback = true;
            setOnTouchListener(touchListener);
        }

        // Resize and tint the left drawable
        try {
            // Index 0 is the left drawable; indices 1 to 3 are top, right and bottom and are
            // passed back unchanged.
            Drawable[] drawables = getCompoundDrawables();

            ScaleDrawable scaleDrawable = new ScaleDrawable(drawables[0], 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20));
            // getDrawable hands back the wrapped drawable, so the bounds and tint below act on the
            // original left drawable.
            drawables[0] = scaleDrawable.getDrawable();
            // setCompoundDrawables uses these bounds as the drawn size, which gives a 20 dp
            // square.
            drawables[0].setBounds(0, 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20));

            // SRC_ATOP recolours the drawable's opaque pixels with icon_tint and keeps its
            // transparency.
            drawables[0].setColorFilter(getResources().getColor(R.color.icon_tint), PorterDuff.Mode.SRC_ATOP);

            setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        } catch (Exception e) {
            // Reached, among other cases, when there is no left drawable: the null entry makes
            // setBounds throw before setCompoundDrawables, so the drawables stay as they were.
            e.printStackTrace();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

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

        // Saved for the touch listener, which calls it on release.
        this.clickListener = onClickListener;
    }
}
