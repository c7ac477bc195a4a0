// Stands for the maskara library's Mask: a pattern whose slots are marked by one character.
package com.santalu.maskara;

public class Mask {
    private final String value;
    private final char character;
    private final MaskStyle style;

    /**
     * For example value "(__) _____-____" with character '_' takes eleven typed characters and
     * keeps the brackets, the space and the dash.
     */
    public Mask(String value, char character, MaskStyle style) {
        this.value = value;
        this.character = character;
        this.style = style;
    }

    public String getValue() {
        return value;
    }

    public char getCharacter() {
        return character;
    }

    /** The typed characters of text: all but the mask character and the literals of the mask. */
    public String unmask(CharSequence text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != character && value.indexOf(c) < 0) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Puts the typed characters into the slots; characters beyond the last slot are dropped. */
    public String format(String unmasked) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < value.length(); i++) {
            char m = value.charAt(i);
            boolean more = next < unmasked.length();
            if (!more && style == MaskStyle.COMPLETABLE) {
                break;
            }
            out.append(m == character && more ? unmasked.charAt(next++) : m);
        }
        return out.toString();
    }

    /** True when every slot of the mask is filled. */
    public boolean isDone(String unmasked) {
        int slots = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == character) slots++;
        }
        return unmasked.length() >= slots;
    }
}
