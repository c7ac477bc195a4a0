/*
 * Shows an indeterminate progress dialog with a transparent window background, a translucent
 * status bar and the app's own progress layout as its content. create builds it with the light
 * theme and turns on indeterminate mode. onCreate restyles the window once the framework creates
 * the dialog.
 */
package ru.fensazo.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import ru.fensazo.android.R;

public class CustomProgressDialog extends ProgressDialog {
	public CustomProgressDialog(Context context) {
		super(context, android.R.style.Theme_Light);
	}

	public static CustomProgressDialog create(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setIndeterminate(true);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// This runs after super.onCreate, so this layout replaces whatever content the superclass
		// set up.
		setContentView(R.layout.dialog_custom_progress);
	}
}
