package ru.fensazo.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import ru.fensazo.android.R;

public class CustomTextView extends AppCompatTextView {
	public boolean ellipsizeOverflow = false;

	public CustomTextView(Context context) {
		super(context);
		setCustomFont(context, getResources().getString(R.string.font_ptsans), 0);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAttributes(context, attrs);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		if (isInEditMode()) {
			return;
		}

		int style = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
		// Always loads the "AvenirNext.otf" asset; only textStyle comes from the XML attributes.
		setCustomFont(context, "AvenirNext.otf", style);
	}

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

	public void setEllipsizeOverflow(boolean ellipsizeOverflow) {
		this.ellipsizeOverflow = ellipsizeOverflow;
	}

	public void setTint(int defaultColor) {
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onDraw(Canvas canvas) {
		// If the laid-out text is taller than the view, the text is cut at its last space and "…"
		// is appended. setText relayouts and invalidate redraws, so each draw drops one more word
		// until the text fits. With no space, lastIndexOf gives -1 and the text is left as it is.
		if (ellipsizeOverflow) {
			if (getLayout().getHeight() > getHeight() && getText().toString().lastIndexOf(' ') >= 0) {
				try {
					setText(getText().subSequence(0, getText().toString().lastIndexOf(' ')) + "…");
				} catch (Exception exc) {
					exc.printStackTrace();
					Log.d("Error", exc.getMessage() == null ? "no message" : exc.getMessage());
					setText(getText());
				}
				invalidate();
			}
		}
		super.onDraw(canvas);
	}
}
