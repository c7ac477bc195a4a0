/*
 * An image button whose selected state serves as its checked state and chooses between two
 * drawables. Every constructor installs the shared TOGGLE_CLICK_LISTENER through
 * super.setOnClickListener, while the overridden setOnClickListener only stores the caller's
 * listener. A click therefore toggles first and then calls the stored listener. The drawables and
 * the dontToggle flag come from styled attributes, read by every constructor except the one taking
 * only a Context.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;

import ru.fensazo.android.R;

/**
 * Image button that can toggle states. A click toggles the selected state,
 * unless toggling is disabled.
 */
public class SelectableImageButton extends ImageButton implements Checkable {

	public View.OnClickListener clickListener;

	public Drawable uncheckedDrawable;
	public Drawable checkedDrawable;
	public boolean dontToggle = false;

	public static final View.OnClickListener TOGGLE_CLICK_LISTENER = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onToggleClick(v);
		}
	};

	/**
	 * The cast means this listener may only be attached to a SelectableImageButton.
	 */
	public static void onToggleClick(View v) {
		SelectableImageButton view = (SelectableImageButton)v;
		view.toggle();

		View.OnClickListener clickListener = view.clickListener;
		if (null != clickListener) {
			clickListener.onClick(v);
		}
	}

	public SelectableImageButton(Context context) {
		super(context);
		initAttributes(null);
	}

	public SelectableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(getContext().obtainStyledAttributes(attrs, R.styleable.SelectableImageButton));
	}

	public SelectableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(getContext().obtainStyledAttributes(attrs, R.styleable.SelectableImageButton, defStyle, 0));
	}

	@TargetApi(21)
	public SelectableImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(getContext().obtainStyledAttributes(attrs, R.styleable.SelectableImageButton, defStyleAttr, defStyleRes));
	}

	/**
	 * Index 0 holds the dontToggle flag, 1 the unchecked drawable and 2 the checked one. The
	 * TypedArray is recycled here and must not be used afterwards. Without attributes, no state
	 * drawable is built.
	 */
	public final void initAttributes(TypedArray typedArray) {
		if (null != typedArray) {
			uncheckedDrawable = typedArray.getDrawable(1);
			checkedDrawable = typedArray.getDrawable(2);
			dontToggle = typedArray.getBoolean(0, false);
			typedArray.recycle();
			updateDrawable();
		}

		super.setOnClickListener(TOGGLE_CLICK_LISTENER);
	}

	public final void updateDrawable() {
		StateListDrawable drawable = new StateListDrawable();
		// A StateListDrawable uses the first entry that matches; the negated state_selected entry
		// matches any unselected state.
		drawable.addState(new int[]{-android.R.attr.state_selected}, uncheckedDrawable);
		drawable.addState(new int[]{android.R.attr.state_selected}, checkedDrawable);
		setImageDrawable(drawable);
	}

	/**
	 * Reports only the caller's listener, because the internal toggle listener is always
	 * installed.
	 */
	@Override
	public boolean hasOnClickListeners() {
		return null != clickListener;
	}

	@Override
	public boolean isChecked() {
		return isSelected();
	}

	@Override
	public void setChecked(boolean checked) {
		setSelected(checked);
	}

	@Override
	public void toggle() {
		// dontToggle blocks only toggling by click or toggle(); setChecked still changes the
		// state.
		if (!dontToggle) {
			setSelected(!isSelected());
		}
	}

	public void setDontToggle(boolean dontToggle) {
		this.dontToggle = dontToggle;
	}

	@Override
	public void setOnClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
