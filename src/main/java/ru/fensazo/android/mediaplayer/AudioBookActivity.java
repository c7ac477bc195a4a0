/*
 * Hosts the audiobook screen: on a first creation it builds an AudioBookFragment, passes it the
 * launching intent's extras as arguments and opens it; on recreation the fragment manager restores
 * the existing fragment instead.
 */
package ru.fensazo.android.mediaplayer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.util.AndroidUtils;

public class AudioBookActivity extends BaseActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		if (savedInstanceState == null) {
			Fragment fragment = new AudioBookFragment();
			fragment.setArguments(getIntent().getExtras());
			AndroidUtils.openFragment(this, fragment);
		} else {
			getSupportFragmentManager().getFragments();
		}
	}
}
