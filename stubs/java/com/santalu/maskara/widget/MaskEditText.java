// Stands for the maskara library's MaskEditText: an EditText that reads back through its mask.
package com.santalu.maskara.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.santalu.maskara.MaskChangedListener;

public class MaskEditText extends AppCompatEditText {
    /** The last mask listener added; it replaces the one before, so one mask rules the text. */
    private MaskChangedListener maskListener;

    public MaskEditText(Context context) {
        super(context);
    }

    public MaskEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (watcher instanceof MaskChangedListener) {
            if (maskListener != null) {
                removeTextChangedListener(maskListener);
            }
            maskListener = (MaskChangedListener) watcher;
        }
        super.addTextChangedListener(watcher);
    }

    /** The text as shown, mask included. */
    public String getMasked() {
        return getText().toString();
    }

    /** The typed characters alone; the whole text when no mask is set. */
    public String getUnMasked() {
        return maskListener == null ? getMasked() : maskListener.getMask().unmask(getText());
    }

    /** True when every slot of the mask is filled. */
    public boolean isDone() {
        return maskListener == null || maskListener.getMask().isDone(getUnMasked());
    }
}
