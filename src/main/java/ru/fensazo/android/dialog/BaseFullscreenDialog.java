/*
 * Shows a fragment as a fullscreen overlay inside the activity's fragments_layout container and
 * removes it again, with fade animations both ways. show adds it through a fragment transaction.
 * hide, which onBackPressed also calls, hides the soft keyboard, restores any soft input mode
 * saved by forceInputMode, and removes the fragment. savedSoftInputMode is the state that
 * forceInputMode and releaseInputMode share, so forceInputMode must run first for a restore to
 * happen.
 */
package ru.fensazo.android.dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;

public abstract class BaseFullscreenDialog extends Fragment implements BackPressHandler {

    /**
     * -1 means no mode has been saved, and releaseInputMode then leaves the window unchanged.
     */
    public int savedSoftInputMode = -1;

    public void forceInputMode(int mode) {
        // The window's current mode is recorded before it is overridden so that releaseInputMode
        // can put it back.
        savedSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
        getActivity().getWindow().setSoftInputMode(mode);
    }

    public void hide() {
        AndroidUtils.hideSoftKeyboard(getActivity());
        releaseInputMode();

        // Without a manager the fragment is not attached, so there is nothing to remove; a failing
        // commit is only logged.
        if (getFragmentManager() != null)
            try {
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.alpha_fade_in, R.anim.alpha_fade_out)
                        .remove(this)
                        .commit();
            } catch (Exception ei) {
                ei.printStackTrace();
            }
    }

    @Override
    public boolean onBackPressed() {
        hide();
        return true;
    }

    public void releaseInputMode() {
        // The saved value is kept after restoring, so a later call restores the same mode again.
        if (savedSoftInputMode == -1) return;

        getActivity().getWindow().setSoftInputMode(savedSoftInputMode);
    }

    public void show(FragmentActivity activity) {
        if (isAdded())
            return;

        FragmentManager manager = activity.getSupportFragmentManager();

        // Skip if a dialog of the same type is already on top
        if (manager.getFragments() != null) {
            Fragment fragment = !manager.getFragments().isEmpty() ? manager.getFragments().get(manager.getFragments().size() - 1) : null;

            if (fragment != null && fragment.getClass().getName().equals(getClass().getName()))
                return;
        }

        try {
            manager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .setCustomAnimations(R.anim.alpha_fade_in, R.anim.alpha_fade_out)
                    .add(R.id.fragments_layout, this)
                    .commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
