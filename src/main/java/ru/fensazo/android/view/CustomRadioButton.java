/*
 * Radio button that loads its typeface from a font file in the app assets. The no-attribute
 * constructor applies the font named by the font_ptsans string. The XML constructors read the font
 * path from the first attribute of the CustomTextView styleable and the android textStyle
 * attribute, then pass both to setCustomFont.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import ru.fensazo.android.R;

public class CustomRadioButton extends AppCompatRadioButton {
	public CustomRadioButton(Context context) {
		super(context);

		setCustomFont(context, getResources().getString(R.string.font_ptsans), 0);
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs);
	}

	public final void loadAttributes(Context context, AttributeSet attrs) {
		// Layout editor previews skip attribute reading and asset font loading.
		if (isInEditMode()) {
			return;
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

		//check for typeface and custom font...
		String customFont = a.getString(0);
		// textStyle is read directly from the android namespace and defaults to normal. For
		// example, bold in XML passes Typeface.BOLD on to setTypeface.
		int style = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);

		setCustomFont(context, customFont, style);

		a.recycle();
	}

	/**
	 * Returns false and leaves the typeface unchanged when the asset cannot be loaded. A null
	 * asset falls back to the font_ptsans font.
	 */
	public boolean setCustomFont(Context context, String asset, int style) {
		Typeface tf = null;
		try {
			if (asset != null) {
				tf = Typeface.createFromAsset(context.getAssets(), asset);
			} else {
				tf = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.font_ptsans));
			}

		} catch (Exception e) {
			return false;
		}

		setTypeface(tf, style);
		return true;
	}
}
