/*
 * Shows the articles screen: a toolbar and a ViewPager of category pages, with sliding tabs over
 * the pager. The inner adapter builds an ordered list of category items, one per page, and creates
 * a list fragment for each from its category id. onViewCreated sets up the toolbar, chooses the
 * starting category and builds the adapter. That adapter also feeds the options menu, and picking
 * a menu item jumps to the page whose category id matches it. The chosen category id is tracked on
 * page change and written to shared preferences in onStop.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.view.SlidingTabLayout;

public final class ArticlesFragment extends BaseFragment {
    /**
     * Position in items is page index, so the lookup helpers all walk this list; a menu item id
     * maps to a position by matching category ids.
     */
    public final class ArticlesFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds a page's category id, its tab title and an analytics tag. The tag may be null or
         * empty for loaded categories.
         */
        public final class CategoryItem {
            public int id;
            public String title;
            public String tag;

            private CategoryItem(int id, String title, String tag) {
                this.id = id;
                this.title = title;
                this.tag = tag;
            }

            public static String getTag(CategoryItem item) {
                return item.tag;
            }

            public static int getId(CategoryItem item) {
                return item.id;
            }

            public static String getTitle(CategoryItem item) {
                return item.title;
            }
        }

        /**
         * Raw list of CategoryItem, cast on every read; callers must add nothing else to it.
         */
        public List items = new ArrayList();

        public CategoryItem getCategoryItem(int position) {
            return (CategoryItem) items.get(position);
        }

        public List getItems() {
            return items;
        }

        /**
         * Uses the enclosing fragment's getString, so it must be built while the fragment is
         * attached. Built-in tabs come first, followed by loaded categories.
         */
        public ArticlesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);

            // The free tab is added only when auth is skipped or no subscription is active, and
            // then it sits at position 0, before all, recommended and popular.
            if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) {
                items.add(new CategoryItem(ArticlesListFragment.CATEGORY_FREE, String.valueOf(getString(R.string.free)).toUpperCase(), "free"));
            }
            items.add(new CategoryItem(ArticlesListFragment.CATEGORY_ALL, String.valueOf(getString(R.string.category_all)).toUpperCase(), "all"));
            items.add(new CategoryItem(ArticlesListFragment.CATEGORY_RECOMMENDED, String.valueOf(getString(R.string.recommended)).toUpperCase(), "recommended"));
            items.add(new CategoryItem(ArticlesListFragment.CATEGORY_POPULAR, String.valueOf(getString(R.string.most_read)).toUpperCase(), "popular"));

            // With no categories loaded, only the built-in tabs appear. If iteration throws, the
            // trace is printed and the categories added so far stay. The catalogue filters the
            // shared list by its content type, so the top-level list is taken again first.
            if (CategoriesResponse.getInstance() != null) {
                try {
                    CategoriesResponse.getInstance().filterParents();
                    for (CategoryObject item : CategoriesResponse.getInstance().getSortedItems()) {
                        items.add(new CategoryItem(item.id, item.name, item.tag));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a fresh list fragment keyed by category id. The FragmentPagerAdapter
            // base reuses a fragment it already holds for that position.
            return ArticlesListFragment.newInstance(CategoryItem.getId((CategoryItem) items.get(position)));
        }

        @Override
        public int getItemPosition(Object object) {
            return items.indexOf(object);
        }

        /**
         * Linear scan by category id that returns the first match. It returns -1 when no item has
         * that id.
         */
        public int getPositionForId(int id) {
            for (int i = 0; i < items.size(); i++) {
                if (CategoryItem.getId((CategoryItem) items.get(i)) == id) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public String getPageTitle(int position) {
            return CategoryItem.getTitle((CategoryItem) items.get(position));
        }
    }

    /**
     * Weak reference, so a cached instance can still be garbage-collected once nothing else holds
     * it.
     */
    public static WeakReference<ArticlesFragment> instance;
    public ArticlesFragmentPagerAdapter pagerAdapter;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.sliding_tab_layout)
    SlidingTabLayout slidingTabLayout;
    /**
     * Category of the current page. It starts from arguments, is updated in onPageSelected and is
     * saved in onStop.
     */
    public int selectedCategoryId;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_articles;
    }

    @Override
    public void internetRefresh() {
        if (pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Hands back the cached fragment while the weak reference still holds it. Otherwise it creates
     * one and caches that.
     */
    public static Fragment newInstance() {
        Fragment fragment = null;

        if (instance != null) {
            fragment = instance.get();
        }
        if (fragment == null) {
            fragment = new ArticlesFragment();
            instance = new WeakReference<>((ArticlesFragment) fragment);
        }

        return fragment;
    }

    public ArticlesFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BaseActivity base = getBaseActivity();

        // setSupportActionBar must come first so that getSupportActionBar returns the bar wrapping
        // the bound toolbar. The local name shadows the field from here on.
        base.setSupportActionBar(toolbar);
        ActionBar toolbar = base.getSupportActionBar();

        toolbar.setDisplayShowHomeEnabled(true);
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setShowHideAnimationEnabled(true);

        // The burger drawable is tinted white and shown as the up indicator. A press on home is
        // routed to the drawer toggle in onOptionsItemSelected.
        Drawable backArrow = getResources().getDrawable(R.drawable.ic_burger);
        backArrow.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        toolbar.setHomeAsUpIndicator(backArrow);

        base.setToolbarTitle(R.string.articles);

        // The fallback tab is All for an active subscriber and Free otherwise. When a bundle
        // exists but has no categoryId, getInt yields 0.
        if (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()) {
            selectedCategoryId = getArguments() != null ? getArguments().getInt("categoryId") : ArticlesListFragment.CATEGORY_ALL;
        } else {
            selectedCategoryId = getArguments() != null ? getArguments().getInt("categoryId") : ArticlesListFragment.CATEGORY_FREE;
        }

        // The adapter is created only here. It reads subscription state and loaded categories at
        // this moment.
        pagerAdapter = new ArticlesFragmentPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The adapter is read through the static accessor from inside the anonymous
                // listener.
                ArticlesFragmentPagerAdapter.CategoryItem categoryItem = getPagerAdapter(ArticlesFragment.this).getCategoryItem(position);
                selectedCategoryId = ArticlesFragmentPagerAdapter.CategoryItem.getId(categoryItem);

                // Screen name is "Category" plus the tag with its first letter upper-cased and the
                // rest lower-cased, so "popular" gives "CategoryPopular". A null or empty tag uses
                // the id instead, so id 12 gives "Category12".
                BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_articlesscreen,
                        "Category" + (ArticlesFragmentPagerAdapter.CategoryItem.getTag(categoryItem) != null && !ArticlesFragmentPagerAdapter.CategoryItem.getTag(categoryItem).isEmpty()
                                ? ArticlesFragmentPagerAdapter.CategoryItem.getTag(categoryItem).substring(0, 1).toUpperCase() + ArticlesFragmentPagerAdapter.CategoryItem.getTag(categoryItem).substring(1).toLowerCase()
                                : Integer.toString(ArticlesFragmentPagerAdapter.CategoryItem.getId(categoryItem)))
                );
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The tab strip is attached after the pager has its adapter, so it can read the page
        // titles.
        slidingTabLayout.setViewPager(viewPager);
        // A position of -1 leaves the pager on its first page.
        int selectedPosition = pagerAdapter.getPositionForId(selectedCategoryId);
        if (selectedPosition >= 0) {
            viewPager.setCurrentItem(selectedPosition);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {

            inflater.inflate(R.menu.main_fragment, menu);
            // mutate gives each icon its own state, so the tint does not spread to other users of
            // the same drawable.
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate();
                    icon.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Adds one menu item per page, with the category id as item id and the tab title as
            // label. If the adapter is not built yet, the exception is caught and only logged.
            for (ArticlesFragmentPagerAdapter.CategoryItem item : (List<ArticlesFragmentPagerAdapter.CategoryItem>) pagerAdapter.getItems()) {
                menu.add(0, ArticlesFragmentPagerAdapter.CategoryItem.getId(item), 0, ArticlesFragmentPagerAdapter.CategoryItem.getTitle(item));
            }
            super.onCreateOptionsMenu(menu, inflater);
        } catch (Exception exception) {
            Log.d("Error", exception.getMessage() != null ? exception.getMessage() : "no message");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog gets the first chance at the item; if it handles it, nothing else
        // runs.
        if (FensazoSearchDialog.onOptionsItemSelected(this, item))
            return true;

        int id = item.getItemId();
        if (id != android.R.id.home) {
            try {
                // Any item other than home is treated as a category id and mapped to its page
                // position.
                viewPager.setCurrentItem(pagerAdapter.getPositionForId(item.getItemId()));
            } catch (Exception e) {
                Debug.error(e.toString());
            }
        } else {
            ((MainActivity) getActivity()).toggleDrawer();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static accessor used by the page-change listener.
     */
    public static ArticlesFragmentPagerAdapter getPagerAdapter(ArticlesFragment fragment) {
        return fragment.pagerAdapter;
    }

    @Override
    public void onStart() {
        super.onStart();
        Debug.info("ArticlesFragment::onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.info("ArticlesFragment::onResume()");
    }

    @Override
    public void onStop() {
        // The id is saved before super.onStop, under the key "articles.selectedCategoryId".
        SharedPreferencesAPI.saveInt("articles.selectedCategoryId", selectedCategoryId);
        super.onStop();

    }
}
