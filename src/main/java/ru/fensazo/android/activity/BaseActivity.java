/*
 * Base for the app's activities. Its onResume and onPause keep a static pointer to the activity in
 * the foreground. It sends back presses first to the fragment in R.id.fragments_layout, and sends
 * permission and activity results to the fragments, including pending fragments that get one
 * delivery each. It also owns a reusable progress dialog and writes toolbar titles into a title
 * view inside the toolbar.
 */
package ru.fensazo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.view.CustomProgressDialog;
import ru.fensazo.android.view.CustomTextView;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set in onResume and cleared in onPause, so it is null while no BaseActivity is in the
     * foreground, including between one activity's pause and the next one's resume.
     */
    public static BaseActivity currentActivity;
    public CustomProgressDialog progressDialog;
    /**
     * Receives the next permission result once, unless it is already among the attached fragments,
     * and is then cleared.
     */
    public Fragment pendingPermissionFragment;
    /**
     * Receives the next activity result before the framework dispatch and is then cleared.
     */
    public Fragment pendingResultFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Exceptions from the framework's onCreate are printed and swallowed, so the subclass goes
        // on with its own setup.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void forceBackPress() {
        // Skips the fragment handler and the finish check in onBackPressed.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        try {
            AndroidUtils.hideSoftKeyboard(this);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
            if (fragment != null && fragment instanceof BackPressHandler) {
                // A true result means the fragment consumed the press, so nothing else happens.
                if (((BackPressHandler) fragment).onBackPressed()) {
                    return;
                }
            }
            // With exactly one back stack entry left, the activity finishes instead of leaving an
            // empty container; the super call below still runs.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            }
            super.onBackPressed();
        } catch (Exception e) {
            // Any failure during back handling is only logged, so the press is silently dropped.
            Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressDialog != null)
        progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        currentActivity = this;
        // onResumeConnected runs only when Connectivity reports a connection; overrides should
        // call super so the no-connection dialog still closes.
        if (Connectivity.isConnected()) {
            onResumeConnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        currentActivity = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // send to all fragments..
        if (getSupportFragmentManager() != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                // A NullPointerException from one fragment is swallowed so the remaining fragments
                // still get the result.
                try {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (NullPointerException ignored) {}
            }
        }
        // One-shot delivery: it is cleared afterwards and skipped if already among the fragments above.
        if (pendingPermissionFragment != null) {
            if (!getSupportFragmentManager().getFragments().contains(pendingPermissionFragment)) {
                pendingPermissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            pendingPermissionFragment = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared after delivery so a later result cannot reach the same fragment again.
        if (pendingResultFragment != null) {
            pendingResultFragment.onActivityResult(requestCode, resultCode, data);
            pendingResultFragment = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onResumeConnected() {
        IssueFragment.closeNoConnectionDialog();
    }

    /**
     * The toolbar of the screen that set itself as the action bar. While fragments are replaced the
     * leaving screen's view is still attached, so R.id.toolbar alone would find its toolbar first.
     */
    public Toolbar actionBarToolbar;

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Remembered so title updates target this toolbar rather than the first R.id.toolbar in
        // the view tree.
        actionBarToolbar = toolbar;
    }

    private View toolbar() {
        // Falls back to an id lookup only when no toolbar has been set as the action bar.
        return actionBarToolbar != null ? actionBarToolbar : findViewById(R.id.toolbar);
    }

    public void setToolbarTitle(@StringRes int title) {
        View toolbar = toolbar();
        // The text goes into the toolbar's android.R.id.title child, and the action bar's own
        // title is blanked so the title is not shown twice. Unlike the String overload, this one
        // lets exceptions propagate.
        TextView textView = toolbar.findViewById(android.R.id.title);
        textView.setText(title);
        getSupportActionBar().setTitle("");
    }

    public void setToolbarTitleEllipsizeOverflow(boolean isEllipsizeOverflow) {
        View toolbar = toolbar();
        // The title view must be a CustomTextView, otherwise the cast throws ClassCastException.
        CustomTextView textView = toolbar.findViewById(android.R.id.title);
        textView.setEllipsizeOverflow(isEllipsizeOverflow);
    }

    public void setToolbarTitle(String title) {
        try {
            View toolbar = toolbar();
            TextView textView = toolbar.findViewById(android.R.id.title);
            textView.setText(title);
            getSupportActionBar().setTitle("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BaseActivity getCurrentActiveActivity() {
        return currentActivity;
    }

    public void showProgress() {
        // Created once and reused for later calls.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.create(this);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // hide keeps the dialog for reuse; onDestroy dismisses it for good.
            progressDialog.hide();
        }
    }
}
