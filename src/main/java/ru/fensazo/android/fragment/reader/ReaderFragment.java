/*
 * Runs the reader screen: it holds the bound toolbar, mode buttons, sliding preview panel,
 * contents drawer and page pager, and passes lifecycle, menu and page-change events to a
 * ReaderController it creates with itself. The public setup methods take adapters and install them
 * on the pager, the preview strip and the contents list. Taps on the pager flip toolbarsVisible,
 * and updateToolbars works out the visibility of the toolbar, the mode buttons and the panel from
 * that flag and the mode buttons' checked states. The article-mode flag is saved to the state
 * bundle and restored in onActivityCreated. Back presses close the drawer or collapse the panel
 * before the host handles them, and the issue is loaded from onPrepareOptionsMenu, after a
 * one-time tutorial on first use.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.vorlonsoft.android.rate.AppRate;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.ClickableRecyclerAdapter;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.PDFViewPager;
import ru.fensazo.android.view.SelectableImageButton;

public final class ReaderFragment extends BaseFragment implements ViewPager.OnPageChangeListener, BackPressHandler {

    /**
     * Preference key that is saved as true once the tutorial has been scheduled, so later menu
     * preparations load the issue directly.
     */
    public static final String READER_TUTORIAL_SHOWN = "readerTutorialShown";

    /**
     * Bundle key for the article-mode flag, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    public static final String IS_IN_ARTICLE_MODE = "isInArticleMode";

    /**
     * Created together with the fragment and given this instance, so it exists before any view is
     * bound.
     */
    public final ReaderController controller = new ReaderController(this);
    /**
     * Captured in onCreateOptionsMenu and null until the menu is inflated; setupToc with a null
     * adapter needs this item to exist.
     */
    protected MenuItem tableOfContents;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.article_mode_back)
    View articleModeBack;
    @BindView(R.id.article_mode)
    SelectableImageButton articleMode;
    @BindView(R.id.tts_mode)
    SelectableImageButton ttsMode;
    @BindView(R.id.drawer_layout)
    SlidingUpPanelLayout bottomToolbarLayout;
    @BindView(R.id.bottom_drawer)
    View bottomToolbarPanel;
    @BindView(R.id.previews)
    RecyclerView previews;
    @BindView(R.id.indicator)
    TextView indicator;
    @BindView(R.id.expand)
    SelectableImageButton expand;
    @BindView(R.id.left_drawer)
    DrawerLayout leftDrawer;
    @BindView(R.id.drawer_list)
    RecyclerView tocList;

    @BindView(R.id.pager)
    PDFViewPager pager;
    protected MenuItem favourite;
    protected MenuItem bookmark;
    /**
     * Starts true; toggleToolbars flips it and updateToolbars sets all the toolbar-related
     * visibility from it.
     */
    public boolean toolbarsVisible = true;

    /**
     * Used as the expand button's click listener. A click on the button is passed to its parent
     * view, so the parent's own click handler runs instead.
     */
    public static void callParentClick(View v) {
        ((View) v.getParent()).callOnClick();
    }

    /**
     * The button's tag holds the last visibility seen. On each global layout, a change from the
     * tag updates the tag and gives the back view the same visibility. Example: the tag is VISIBLE
     * (0) and the button becomes GONE (8), so the tag becomes 8 and articleModeBack goes GONE. Any
     * exception, such as a tag that is not an Integer, is only logged.
     */
    public final void syncArticleModeVisibility() {
        try {
            int visibility = articleMode.getVisibility();
            // The cast unboxes the tag, so a null tag throws here and ends in the catch.
            if ((Integer) articleMode.getTag() != visibility) {
                articleMode.setTag(articleMode.getVisibility());
                articleModeBack.setVisibility(articleMode.getVisibility());
            }
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }

    /**
     * Uses the same tag-based change check as the article-mode version, run on each global layout
     * of the TTS button.
     */
    public final void syncTtsModeVisibility() {
        try {
            int visibility = ttsMode.getVisibility();
            if ((Integer) ttsMode.getTag() != visibility) {
                ttsMode.setTag(ttsMode.getVisibility());
                ttsMode.setVisibility(ttsMode.getVisibility());
            }
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }

    /**
     * Callback given to TapTouchListener in onViewCreated; the view argument is not used.
     */
    public final void onPagerTap(View view) {
        toggleToolbars();
    }

    /**
     * Passed to SlidingUpPanelStateListener in onViewCreated; it sets the expand button's checked
     * state to the value it receives.
     */
    public final void setExpanded(boolean expanded) {
        expand.setChecked(expanded);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Article mode is restored only when the fragment is re-created; on a fresh start the
        // controller keeps its own default.
        if (savedInstanceState != null) {
            controller.setInArticleMode(savedInstanceState.getBoolean(IS_IN_ARTICLE_MODE));
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // A rating prompt may be shown before the back press is handled. For store type 5 it is
        // offered only when Play services are not reported missing; for other store types the
        // library's own conditions decide.
        AppRate appRate = AppRate.with(BaseActivity.getCurrentActiveActivity());
        if (appRate.getStoreType() == 5) {
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(BaseActivity.getCurrentActiveActivity()) != ConnectionResult.SERVICE_MISSING) {
                AppRate.showRateDialogIfMeetsConditions(BaseActivity.getCurrentActiveActivity());
            }
        } else {
            AppRate.showRateDialogIfMeetsConditions(BaseActivity.getCurrentActiveActivity());
        }

        // An open contents drawer is closed first, otherwise an expanded panel is collapsed.
        // Either one consumes the press by returning true. Only when neither applies does the
        // method return false and leave the press to the host.
        if (leftDrawer.isDrawerOpen(GravityCompat.START)) {
            leftDrawer.closeDrawer(GravityCompat.START);
            return true;
        } else {
            if (bottomToolbarLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                bottomToolbarLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reader, menu);
        tableOfContents = menu.findItem(R.id.table_of_contents);
        favourite = menu.findItem(R.id.favourite);
        bookmark = menu.findItem(R.id.bookmark);
        // Each icon is mutated before tinting, so the white filter changes only this drawable
        // instance and not state shared with other users of the same resource. A failure on one
        // icon is logged and the loop goes on.
        for (int i = 0; i < menu.size(); i++) {
            Drawable menuIcon = menu.getItem(i).getIcon();
            if (menuIcon != null) {
                try {
                    menuIcon.mutate();
                    menuIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                } catch (Exception e) {
                    Log.d("Error", e.toString());
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The controller sees every item first; only items it declines reach the home and contents
        // handling below.
        if (controller.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like the system back button and goes through the activity's
                // back handling.
                getActivity().onBackPressed();
                return true;
            case R.id.table_of_contents:
                leftDrawer.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        controller.onPageSelected(position);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // This runs on each menu preparation, so once the flag is set, loadIssue is called every
        // time the menu is prepared again. On first use the flag is saved before the tutorial is
        // posted, so a second preparation does not schedule it again. The tutorial is given
        // controller::loadIssue as its callback.
        if (SharedPreferencesAPI.getBoolean(READER_TUTORIAL_SHOWN)) {
            controller.loadIssue();
        } else {
            SharedPreferencesAPI.saveBoolean(READER_TUTORIAL_SHOWN, true);
            // The tutorial uses the fragment's activity when attached and getBaseActivity
            // otherwise.
            if (this.getActivity() != null) {
                toolbar.postDelayed(new ReaderTutorialMaker(getActivity(), getView(), toolbar, articleMode
                        , ttsMode, bottomToolbarPanel, controller::loadIssue), 0);
            } else {
                toolbar.postDelayed(new ReaderTutorialMaker(getBaseActivity(), getView(), toolbar, articleMode
                        , ttsMode, bottomToolbarPanel, controller::loadIssue), 0);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The article-mode flag is written before super, and the controller adds its own state to
        // the same bundle afterwards.
        outState.putBoolean(IS_IN_ARTICLE_MODE, controller.isInArticleMode());
        super.onSaveInstanceState(outState);
        controller.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        controller.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        controller.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseFensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_readerscreen);
        // The tag starts at the current visibility, so the first layout pass sees no change; the
        // layout listener then syncs on later passes.
        articleMode.setTag(articleMode.getVisibility());
        articleMode.getViewTreeObserver().addOnGlobalLayoutListener(() -> syncArticleModeVisibility());
        Drawable articleModeIcon = articleMode.getDrawable();
        articleModeIcon.mutate();
        // The icon is mutated before tinting green so that other users of the same drawable
        // resource keep their colour; the toggle methods apply the same tint again.
        articleModeIcon.setColorFilter(getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);
        ttsMode.setTag(ttsMode.getVisibility());
        ttsMode.getViewTreeObserver().addOnGlobalLayoutListener(() -> syncTtsModeVisibility());
        Drawable ttsModeIcon = ttsMode.getDrawable();
        ttsModeIcon.mutate();
        ttsModeIcon.setColorFilter(getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);
        // The toolbar must be set as the support action bar before getSupportActionBar, so the bar
        // configured below belongs to this toolbar.
        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        pager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);
        // Taps on the pager reach onPagerTap, which toggles the toolbars.
        pager.setOnTouchListener(new TapTouchListener(this.getActivity(), this::onPagerTap));
        bottomToolbarLayout.addPanelSlideListener(new SlidingUpPanelStateListener(this::setExpanded));
        expand.setOnClickListener(ReaderFragment::callParentClick);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_reader;
    }

    /**
     * A null pager or adapter is ignored. After the adapter is set, notifyDataSetChanged is posted
     * to run after the current message, so the pager asks for its pages again once the adapter is
     * attached. Errors in either step are only logged.
     */
    public void setupPages(final PagerAdapter adapter) {
        if (pager != null) {
            if (adapter != null) {
                try {
                    pager.setAdapter(adapter);
                    pager.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (adapter != null) {
                                try {
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    Log.d("Error", e.toString());
                                }
                            }
                        }
                    }, 0);
                } catch (Exception e) {
                    Log.d("Error", e.toString());
                }
            }
        }
    }

    public void setupPreviews(final RecyclerView.Adapter adapter) {
        // A new layout manager with a speed factor of 3.0 is installed on each call, so smooth
        // scrolls in the preview strip take three times as long per pixel as usual.
        previews.setLayoutManager(new VariableScrollSpeedLinearLayoutManager(getActivity(), 3.0f, RecyclerView.HORIZONTAL, false));
        previews.setAdapter(adapter);
    }

    /**
     * A null adapter hides the contents menu item and locks the drawer closed, so it can't be
     * swiped open. Otherwise the list gets a vertical layout, the adapter and a divider; each call
     * with an adapter adds one more divider decoration.
     */
    public void setupToc(RecyclerView.Adapter adapter) {
        if (adapter == null) {
            tableOfContents.setVisible(false);
            leftDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            tocList.setLayoutManager(new LinearLayoutManager(getActivity()));
            tocList.setAdapter(adapter);
            tocList.addItemDecoration(new LineDecor(getActivity()));
        }
    }

    /**
     * Shows the no-connection message with one OK button that only dismisses the dialog.
     */
    public void showBookmarkAlert() {
        new AlertDialog.Builder(getActivity(), R.style.LightAlertDialogStyle).setMessage(R.string.no_connection).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Applies the green tint again, has the controller flip article mode, then shows the TTS
     * button only in article mode. Otherwise the button is INVISIBLE, so it keeps its place in the
     * layout.
     */
    @OnClick(R.id.article_mode)
    public void toggleArticleMode() {
        Drawable articleModeIcon = articleMode.getDrawable();
        articleModeIcon.mutate();
        articleModeIcon.setColorFilter(getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);
        controller.toggleArticleMode();
        if (!controller.isInArticleMode()) {
            ttsMode.setVisibility(View.INVISIBLE);
        } else {
            ttsMode.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.tts_mode)
    public void toggleTTSMode() {
        // Both branches apply the same tint; the controller's current speaking state only decides
        // whether speech is stopped or started.
        if (controller.isTTSSpeaking()) {
            Drawable ttsModeIcon = ttsMode.getDrawable();
            ttsModeIcon.mutate();
            ttsModeIcon.setColorFilter(getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);
            controller.stopTTS();
        } else {
            Drawable ttsModeIcon = ttsMode.getDrawable();
            ttsModeIcon.mutate();
            ttsModeIcon.setColorFilter(getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);
            controller.startTTS();
        }
    }

    public void toggleToolbars() {
        // XOR with true flips the flag, so true becomes false and false becomes true.
        toolbarsVisible ^= true;
        updateToolbars();
    }

    public void updateToolbars() {
        try {
            toolbar.setVisibility(toolbarsVisible ? View.VISIBLE : View.GONE);
            // A mode button shows only while the toolbars are visible and the button is either
            // checked or the controller reports an article. Example: toolbars visible, button
            // unchecked and no article gives GONE.
            articleMode.setVisibility(toolbarsVisible && (articleMode.isChecked() || controller.hasArticle()) ? View.VISIBLE : View.GONE);
            ttsMode.setVisibility(toolbarsVisible && (ttsMode.isChecked() || controller.hasArticle()) ? View.VISIBLE : View.GONE);
            // When the toolbars are hidden, translations are reset to 0 so the views come back at
            // their laid-out positions.
            if (!toolbarsVisible) {
                toolbar.setTranslationY(0);
                articleMode.setTranslationY(0);
                articleModeBack.setTranslationY(0);
                ttsMode.setTranslationY(0);
            }
            // The panel collapses to its handle only when the toolbars are visible and article
            // mode is unchecked; in every other case it is hidden.
            bottomToolbarLayout.setPanelState(toolbarsVisible && !articleMode.isChecked() ? SlidingUpPanelLayout.PanelState.COLLAPSED : SlidingUpPanelLayout.PanelState.HIDDEN);
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }

    /**
     * A LinearLayoutManager whose smooth scrolls take speedFactor times the default time per
     * pixel. With the 3.0 from setupPreviews, a scroll lasts three times as long.
     */
    public class VariableScrollSpeedLinearLayoutManager extends LinearLayoutManager {
        public final float speedFactor;
        public Context context;

        public VariableScrollSpeedLinearLayoutManager(Context context, float speedFactor, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            this.context = context;
            this.speedFactor = speedFactor;
        }

        /**
         * Overridden so that a jump becomes an animated smooth scroll. The offset is added to the
         * adapter position rather than used as pixels, so position 4 with offset 2 targets item 6.
         * On failure the error is logged and no scroll happens.
         */
        @Override
        public void scrollToPositionWithOffset(int position, int offset) {
            try {
                RecyclerView.SmoothScroller linearSmoothScroller =
                        new LinearSmoothScroller(context) {
                            @Override
                            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                return super.calculateSpeedPerPixel(displayMetrics) * speedFactor;
                            }

                            @Override
                            public PointF computeScrollVectorForPosition(int targetPosition) {
                                // The scroller asks this manager for the direction toward the
                                // target item.
                                return VariableScrollSpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                            }
                        };
                linearSmoothScroller.setTargetPosition(position + offset);
                startSmoothScroll(linearSmoothScroller);
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }

        }

        /**
         * Uses the same scaled scroller as above, built from the RecyclerView's context and aimed
         * at the given position.
         */
        @Override
        public void smoothScrollToPosition(
                RecyclerView recyclerView, RecyclerView.State state,
                int position) {

            RecyclerView.SmoothScroller smoothScroller =
                    new LinearSmoothScroller(recyclerView.getContext()) {
                        @Override
                        public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            return super.calculateSpeedPerPixel(displayMetrics) * speedFactor;
                        }

                        @Override
                        public PointF computeScrollVectorForPosition(int targetPosition) {
                            return VariableScrollSpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                        }
                    };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);

        }
    }

    /**
     * Inner holder for a preview image; itemView must be a BookmarkedImageView, because the bind
     * and unbind methods cast it.
     */
    public class PreviewHolder extends RecyclerView.ViewHolder {
        public PreviewHolder(final ClickableRecyclerAdapter adapter, View itemView) {
            super(itemView);
            // A click passes this holder to the adapter, which decides how to handle it.
            itemView.setOnClickListener(v -> onItemClick(adapter, v));
        }

        public void bindPreview(String url, boolean isBookmarked) {
            BookmarkedImageView iv = (BookmarkedImageView) itemView;
            iv.setImageURI(url);
            iv.setBookmarked(isBookmarked);
        }

        public final void onItemClick(ClickableRecyclerAdapter adapter, View v) {
            adapter.onItemClick(PreviewHolder.this);
        }

        /**
         * Sets the item view's activated state, which its styling can respond to.
         */
        public void setActive(boolean active) {
            itemView.setActivated(active);
        }

        /**
         * Clears the activated state, the image URI and the drawable, so a recycled view shows
         * nothing from its previous item.
         */
        public void unbind() {
            itemView.setActivated(false);
            ((BookmarkedImageView) itemView).setImageURI("");
            ((BookmarkedImageView) itemView).setImageDrawable(null);
        }
    }

    /**
     * A static holder for a contents row; the image and title views are found once by id in the
     * constructor.
     */
    public static class TocHolder extends RecyclerView.ViewHolder {
        public final ImageProgressView image;
        public final TextView title;

        public TocHolder(final ClickableRecyclerAdapter adapter, View itemView) {
            super(itemView);
            image = ButterKnife.findById(this.itemView, R.id.image);
            title = ButterKnife.findById(this.itemView, R.id.text);
            itemView.setOnClickListener(v -> onItemClick(adapter, v));
        }

        private void onItemClick(ClickableRecyclerAdapter adapter, View v) {
            adapter.onItemClick(TocHolder.this);
        }

        /**
         * Shows the article's first image. A null image list, a null first entry or an empty list
         * clears the image instead, and the title is set in every case.
         */
        public void bind(ArticleObject article) {
            try {
                image.setImageURI(article.image.get(0).url);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                image.setImageBitmap(null);
            }
            title.setText(article.title);
        }
    }
}
