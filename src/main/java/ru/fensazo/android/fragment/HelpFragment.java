/*
 * Shows a swipeable tutorial of full-screen images with a row of dot indicators. The page list and
 * page count live in static fields that onViewCreated fills before installing the pager adapter,
 * because the adapter and each page fragment read them back through getCurrentPages. addCircles
 * builds one dot per page, and each page change from the pager goes through selectPage, which
 * marks the current page's dot. The last page shows a button that behaves like the back key.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;

public final class HelpFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    public static final String TUTORIAL_SHOWN = "tutorialShown";

    /**
     * The five image pages, in tutorial order. Each page's index here is the position PageFragment
     * receives.
     */
    public static Page[] defaultPages = {
            new ImagePage(R.drawable.tutorial1),
            new ImagePage(R.drawable.tutorial2),
            new ImagePage(R.drawable.tutorial3),
            new ImagePage(R.drawable.tutorial4),
            new ImagePage(R.drawable.tutorial6)
    };

    /**
     * Overwritten with defaultPages.length in onViewCreated before any dot is drawn.
     */
    public static int pageCount = 5;

    /**
     * Shared by the adapter and every PageFragment. It is null until onViewCreated assigns it.
     */
    public static Page[] currentPages;
    public static Page[] getCurrentPages() {
        return currentPages;
    }

    @BindView(R.id.circles)     LinearLayout mCirclesLayout;
    @BindView(R.id.pager)       ViewPager mPager;

    public int currentPage;

    public final void addCircles() {
        final float density = getResources().getDisplayMetrics().density;
        // Converts 2dp to pixels with rounding. For example, density 1.5 gives 3.5, which becomes
        // 3 px of padding on each side of a dot.
        int height = (int) ((2.0F * density) + 0.5F);
        // Dots are added in page order, so child index i stands for page i. selectPage relies on
        // this.
        for (int i = 0; i < pageCount; ++i) {
            final ImageView circle = new ImageView(getActivity());
            circle.setImageResource(R.drawable.circle_white_empty);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(height, 0, height, 0);
            mCirclesLayout.addView(circle);
        }
        // Marks the pager's current page straight away, without waiting for a page-change event.
        selectPage(mPager.getCurrentItem());
    }

    public final void selectPage(final int pageNumber) {
        if (currentPage == pageCount - 1
                && pageNumber == pageCount) {
            mCirclesLayout.animate().setDuration(200).alpha(0).start();
        } else if (currentPage == pageCount
                && pageNumber == pageCount - 1) {
            mCirclesLayout.animate().setDuration(200).alpha(1).start();
        } else if (pageNumber == pageCount) {
            mCirclesLayout.setAlpha(0);
        }
        if (pageNumber < pageCount) {
            // For example, with pageNumber 2 of 5, dot 2 becomes solid and dots 0, 1, 3 and 4
            // become empty.
            for (int i = 0; i < pageCount; ++i) {
                final ImageView circle = (ImageView) mCirclesLayout.getChildAt(i);
                if (i == pageNumber) {
                    circle.setImageResource(R.drawable.circle_white_solid);
                } else {
                    circle.setImageResource(R.drawable.circle_white_empty);
                }
            }
        }
        // Remembered so the next call can compare the old page with the new one.
        currentPage = pageNumber;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        selectPage(index);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_welcomepresentationscreen);
        // Both statics must be set before setAdapter, because the adapter reads them through
        // getCurrentPages.
        pageCount = defaultPages.length;
        currentPages = defaultPages;
        final PagerAdapter adapter;
        adapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(adapter);
        addCircles();
        // The listener is added after the dots exist, so selectPage always finds a full indicator
        // row.
        mPager.addOnPageChangeListener(this);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_welcome;
    }

    public static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count follows whatever array currentPages holds at the time of the call.
            return getCurrentPages().length;
        }

        @Override
        public Fragment getItem(final int index) {
            // Each call builds a new fragment for the index. FragmentStatePagerAdapter may destroy
            // and rebuild these as the user swipes.
            return getCurrentPages()[index].createFragment(index);
        }
    }

    public abstract static class Page {
        public abstract Fragment createFragment(int position);
    }

    public static class ImagePage extends Page {
        public final int imageRes;
        public ImagePage(final int imageRes) {
            this.imageRes = imageRes;
        }


        @Override
        public Fragment createFragment(final int position) {
            final Fragment fragment = new PageFragment();
            final Bundle args = new Bundle();
            args.putInt("page", position);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_welcome_part_page, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            final int position = getArguments().getInt("page");
            // The cast expects the page at this position to be an ImagePage, which holds for every
            // entry of defaultPages.
            final ImagePage page = (ImagePage) HelpFragment.getCurrentPages()[position];
            ((ImageView) view.findViewById(R.id.bg)).setImageResource(page.imageRes);

            // Position 4 is the fifth and last of the default pages, and it is the only page that
            // shows the next button.
            if (position == 4) {
                final View next = view.findViewById(R.id.next_button);
                next.setVisibility(View.VISIBLE);
                // The button goes through the activity's back handling, in the same way as the
                // back key.
                next.setOnClickListener(v -> { goBack(v); });
            }
        }

        private void goBack(final View button) {
            getActivity().onBackPressed();
        }
    }
}
