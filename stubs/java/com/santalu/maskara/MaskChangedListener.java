// Stands for the maskara library's MaskChangedListener: keeps an edited text in its mask.
package com.santalu.maskara;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;

public class MaskChangedListener implements TextWatcher {
    private final Mask mask;
    private boolean formatting;

    public MaskChangedListener(Mask mask) {
        this.mask = mask;
    }

    public Mask getMask() {
        return mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Rewrites the text as the mask formats its typed characters and puts the caret on the first
     * empty slot, or at the end. An empty text stays empty so the hint can show.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (formatting || s.length() == 0) return;
        String masked = mask.format(mask.unmask(s));
        if (masked.contentEquals(s)) return;
        formatting = true;
        // Filters (a digits-only key listener among them) would strip the literals of the mask.
        InputFilter[] filters = s.getFilters();
        s.setFilters(new InputFilter[0]);
        s.replace(0, s.length(), masked);
        s.setFilters(filters);
        int caret = masked.indexOf(mask.getCharacter());
        Selection.setSelection(s, caret < 0 ? masked.length() : caret);
        formatting = false;
    }
}
