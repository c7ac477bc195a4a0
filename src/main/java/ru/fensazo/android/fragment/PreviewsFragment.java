/*
 * Full-screen pager of zoomable preview images with a row of dots that marks the current page.
 * setArgs stores the start position, title and image URIs as fragment arguments. onViewCreated
 * reads them back, sets up the toolbar, the pager adapter and the dots, and then jumps to the
 * start position. The page-change listener keeps the dots in step with swiping, and the home
 * button goes back.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ZoomableImageProgressView;

public final class PreviewsFragment extends BaseFragment {

    /**
     * Filled from the arguments in onViewCreated; the adapter and the dots index this array.
     */
    public String[] images;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.pager)
    ViewPager pager;

    @BindView(R.id.circles)
    LinearLayout circlesLayout;

    /**
     * Must be called before the view is created, because onViewCreated reads these three keys from
     * the arguments.
     */
    public void setArgs(int pos, String title, String[] images) {
        setArgument("pos", pos);
        setArgument("title", title);
        setArgument("images", images);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        images = getArguments().getStringArray("images");

        BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_previewissuescreen);

        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The back arrow is tinted with the white text color using SRC_ATOP.
        Drawable d = getResources().getDrawable(R.drawable.ic_back);
        d.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(d);

        getBaseActivity().setToolbarTitle(getArguments().getString("title"));

        // 10 dp is converted to pixels and used as the gap between pages.
        pager.setPageMargin(AndroidUtils.dpToPx(10));

        pager.setAdapter(new PreviewAdapter());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                highlightPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Dots are built only for two or more images; with one or none the row is hidden.
        if (images.length > 1) {
            createCircles();
        } else {
            circlesLayout.setVisibility(View.GONE);
        }

        // onPageSelected fires only when pos differs from the current item, so pos 0 relies on the
        // highlight that createCircles already applied.
        pager.setCurrentItem(getArguments().getInt("pos"));
    }

    private void createCircles() {
        final float scale = getResources().getDisplayMetrics().density;
        // 2 dp is converted to pixels and rounded to nearest, for example density 3.0 gives 6.5,
        // which becomes 6 px padding on each side of a dot.
        int circleMargin = (int) (2 * scale + 0.5f);
        for (int i = 0; i < images.length; i++) {
            ImageView image = new ImageView(getActivity());
            image.setImageResource(R.drawable.circle_black_empty);
            image.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            image.setAdjustViewBounds(true);
            image.setPadding(circleMargin, 0, circleMargin, 0);
            circlesLayout.addView(image);
        }
        highlightPage(0);
    }

    private void highlightPage(int index) {
        // Child i of the row is the dot for image i, so only the dot at index is drawn solid and
        // all others are drawn empty.
        if (index < images.length) {
            for (int i = 0; i < images.length; i++) {
                ImageView image = (ImageView) circlesLayout.getChildAt(i);
                if (i == index) {
                    image.setImageResource(R.drawable.circle_black_solid);
                } else {
                    image.setImageResource(R.drawable.circle_black_empty);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.main_fragment, menu);

            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    // mutate gives the icon its own drawable state, so the tint does not change
                    // other users of the same resource.
                    drawable.mutate();
                    drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Search is hidden on this screen, and any exception while building the menu is only
            // printed.
            menu.findItem(R.id.search).setVisible(false);

            super.onCreateOptionsMenu(menu, inflater);
        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog handler gets the item first; the home item then acts as back.
        if (FensazoSearchDialog.onOptionsItemSelected(this, item))
            return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_previews;
    }

    public class PreviewAdapter extends PagerAdapter {

        /**
         * The constructor is private, so only this fragment creates the adapter.
         */
        private PreviewAdapter() {
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so equality is enough here.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new zoomable view loaded from images[position], and destroyItem
            // removes it from the container.
            final ZoomableImageProgressView view = new ZoomableImageProgressView(getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setImageURI(images[position]);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
