/*
 * Enables Crashlytics collection and opens PreloadFragment. Push-notification extras from the
 * launch intent are copied into the fragment's arguments, and the keys depend on the push "type".
 */
package ru.fensazo.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.fensazo.android.R;
import ru.fensazo.android.fragment.PreloadFragment;
import ru.fensazo.android.util.AndroidUtils;

public class PreloadActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        setContentView(R.layout.activity_base);

        Fragment fragment = new PreloadFragment();

        // With no extras the fragment opens without arguments.
        if (getIntent().getExtras() != null) {
            Bundle args = new Bundle();
            args.putString("fromPush", getIntent().getExtras().getString("fromPush"));
            args.putString("pushId", getIntent().getExtras().getString("pushId"));

            // When "type" is present it overwrites "fromPush". For example, type "kzarticle",
            // issue_id "7" and id "42" give fromPush "kzarticle", pushIssueId "7" and
            // pushArticleId "42".
            if (getIntent().getExtras().getString("type") != null) {
                args.putString("fromPush", getIntent().getExtras().getString("type"));
                args.putString("title", getIntent().getExtras().getString("title"));
                args.putString("body", getIntent().getExtras().getString("body"));

                // Unrecognized types keep only fromPush, title and body.
                if (getIntent().getExtras().getString("type").equals("kzissue")) {
                    args.putString("pushIssueId", getIntent().getExtras().getString("id"));
                } else if (getIntent().getExtras().getString("type").equals("kzarticle")) {
                    args.putString("pushIssueId", getIntent().getExtras().getString("issue_id"));
                    args.putString("pushArticleId", getIntent().getExtras().getString("id"));
                } else if (getIntent().getExtras().getString("type").equals("kzurl")) {
                    args.putString("url", getIntent().getExtras().getString("url"));
                }
            }

            fragment.setArguments(args);
        }
        AndroidUtils.openFragment(PreloadActivity.this, fragment);
    }
}
