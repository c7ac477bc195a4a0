/*
 * Hosts ReaderFragment and passes the launch intent's extras to it unchanged as its arguments.
 */
package ru.fensazo.android.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.fragment.reader.ReaderFragment;
import ru.fensazo.android.util.AndroidUtils;

public final class ReaderActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // Adds the fragment only on a first start, because the fragment manager restores it after
        // recreation.
        if (savedInstanceState == null) {
            Fragment fragment = new ReaderFragment();
            fragment.setArguments(getIntent().getExtras());
            AndroidUtils.openFragment(ReaderActivity.this, fragment);
        } else {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs the low-memory callback; nothing is freed here.
        Log.e("ReaderFragment", "Houston, We've Got a Problem!");
    }
}
