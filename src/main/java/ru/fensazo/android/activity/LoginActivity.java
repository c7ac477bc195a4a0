/*
 * Hosts WelcomeFragment and passes it the intent's "autologin" extra, which defaults to false when
 * absent.
 */
package ru.fensazo.android.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.fensazo.android.R;
import ru.fensazo.android.fragment.WelcomeFragment;
import ru.fensazo.android.util.AndroidUtils;

public class LoginActivity extends BaseActivity {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a first start.
        if (savedInstanceState == null) {
            Fragment fragment = new WelcomeFragment();
            Bundle args = new Bundle();
            Intent intentparams = getIntent();
            if (intentparams != null) {
                args.putBoolean("autologin", intentparams.getBooleanExtra("autologin", false));
                fragment.setArguments(args);
            }
            AndroidUtils.openFragment(LoginActivity.this, fragment);
        }
    }
}
