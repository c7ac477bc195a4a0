/*
 * Binds the welcome fragment's circle row and pager views by resource id, and later releases them.
 * bind looks up both required views in the source, casts them and stores them in the target's
 * fields. It then returns an unbinder that holds the target until unbind clears those fields.
 */
package ru.fensazo.android.fragment;

import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class WelcomeFragment$$ViewBinder<T extends WelcomeFragment> implements ViewBinder<T> {

    public InnerUnbinder<T> createUnbinder(T target)
    {
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        return unbinder;
    }

    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        // findRequiredView fails when the id is absent, and the description string names the field
        // in that error.
        target.mCirclesLayout = finder.castView(finder.findRequiredView(source, R.id.circles, "field 'mCirclesLayout'"), R.id.circles, "field 'mCirclesLayout'");
        target.mPager = finder.castView(finder.findRequiredView(source, R.id.pager, "field 'mPager'"), R.id.pager, "field 'mPager'");
        return unbinder;
    }

    public static class InnerUnbinder<T extends WelcomeFragment> implements Unbinder {

        public WelcomeFragment fragment;

        public InnerUnbinder(T target) {
            this.fragment = target;
        }

        @Override
        public final void unbind() {
            // A second unbind finds the reference already null and fails instead of clearing the
            // fields again.
            if (fragment == null)
            {
                throw new IllegalStateException("Bindings already cleared.");
              }
            unbind((T) fragment);
            fragment = null;
        }

        public void unbind(T target) {
            target.mCirclesLayout = null;
            target.mPager = null;
        }
    }
}
