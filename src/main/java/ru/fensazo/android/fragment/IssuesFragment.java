/*
 * Shows a publication catalogue split by category: a horizontal strip of categories above a
 * ViewPager whose pages are per-category issue lists, with the two kept at the same index.
 * onViewCreated restores grid mode, sets up the toolbar and calls initByArguments. That method
 * fills the strip, builds the pager and requests an editor selection, which adds one more category
 * when it arrives. Picking an issue on a page sets selectedIssue and shows an overlay of action
 * buttons. Their handlers act on that issue and then hide the overlay. selectedCategoryId is
 * written to preferences in onStop, and gridMode is saved on every toggle.
 */
package ru.fensazo.android.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.ResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.EditorSelectionResponse;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AnimationEndListener;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;
import ru.fensazo.android.view.CategoriesAdapter;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.SwipeRefreshIssuesList;
import ru.fensazo.android.view.gestures.SwipeListener;

public final class IssuesFragment extends BaseFragment implements BackPressHandler {
    /**
     * Prefix of the analytics screen label sent on each page change, e.g. "CategorySport".
     */
    public static final String CATEGORY = "Category";
    /**
     * Suffix put after the issue amount in the price text, so 50 shows as "50 CRED.".
     */
    public static final String CRED = " CRED.";

    @BindView(R.id.issues_lists)
    ViewPager issuesList;
    @BindView(R.id.categories_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.dialog_layout)
    View dialogLayout;
    @BindView(R.id.download_button)
    CustomButton downloadButton;
    @BindView(R.id.cancel_download_button)
    CustomButton cancelDownloadButton;
    @BindView(R.id.remove_button)
    CustomButton removeButton;
    @BindView(R.id.cancel_button)
    CustomButton cancelButton;
    @BindView(R.id.unfavourite_button)
    CustomButton unfavButton;
    @BindView(R.id.favourite_button)
    CustomButton favButton;
    @BindView(R.id.price_layout)
    FrameLayout priceLayout;
    @BindView(R.id.price)
    CustomTextView price;

    /**
     * List of the page on screen; set by onPageSelected and by instantiateItem for the current
     * page, and null until a page has been built.
     */
    public SwipeRefreshIssuesList currentIssuesList;
    public CategoriesAdapter categoriesAdapter;
    public IssuesListPagerAdapter issuesPagerAdapter;
    /**
     * Set through IssuesListPagerAdapter.setSelectedIssue; every overlay button handler reads it,
     * so it must be set before the overlay is shown.
     */
    public IssueObject selectedIssue;
    public ToolbarScrollListener toolbarScrollListener;
    public MenuItem gridModeItem;
    /**
     * Most recent alert dialog; the download and removal prompts check it so a second prompt is
     * not opened over a showing one.
     */
    public AlertDialog dialog;
    public int contentTypeId;
    /**
     * Category id kept as a string; the key "-4" is used when nothing is stored, and it may also
     * hold a tag, since it is matched with findByIdOrTag.
     */
    public String selectedCategoryId;

    /**
     * Starts true and is replaced in onViewCreated only when a stored value exists.
     */
    public boolean gridMode = true;

    /**
     * Read from preferences once, when the fragment is constructed.
     */
    public boolean filterArticles = SharedPreferencesAPI.getBoolean("issuesFilterArticles");

    /**
     * Returns true for every direction, so swipes on a list never go further. It is attached only
     * to lists while they are in grid mode.
     */
    public final View.OnTouchListener swipeListener = new SwipeListener(getActivity()) {
        @Override
        public boolean onSwipe(Direction direction) {
            return true;
        }
    };

    /**
     * Shared by all pages: initByArguments calls loadingStarted and each page list reports to
     * loadingFinished when it finishes loading.
     */
    public final LoadHandler loadHandler =
            new LoadHandler(this, 1, getAnalyticsStrategy()::issuesLoaded);

    /**
     * Because getItemPosition always returns POSITION_NONE, this notification makes the pager drop
     * and rebuild every page, so each list loads its category again.
     */
    @Override
    public void internetRefresh() {

        if(issuesPagerAdapter==null){
            return ;
        }
        issuesPagerAdapter.notifyDataSetChanged();

    }


    @Override public int getFragmentLayout() {
        return R.layout.fragment_issues;
    }

    /**
     * Needs the bound views and the base activity, so it runs from onViewCreated after binding. It
     * reads the saved category and content type, with defaults "-4" and -1, and sets the toolbar
     * title from the content type.
     */
    public void initByArguments() {

        selectedCategoryId = getStringFromArgsOrPrefs("category", "issues.selectedCategoryId", "-4");
        contentTypeId = getIntFromArgsOrPrefs("contentTypeId", "contentTypeId", -1);

        // Content types 1–6 pick the toolbar title. Any other value, including the -1 default,
        // falls back to the issues title.
        switch (contentTypeId){
            case MagazineObject.CONTENT_TYPE_MAGAZINE:
                getBaseActivity().setToolbarTitle(getString(R.string.issues));
                break;
            case MagazineObject.CONTENT_TYPE_BOOK:
                getBaseActivity().setToolbarTitle(getString(R.string.books));
                break;
            case MagazineObject.CONTENT_TYPE_NEWSPAPER:
                getBaseActivity().setToolbarTitle(getString(R.string.newspapers));
                break;
            case MagazineObject.CONTENT_TYPE_AUDIOBOOK:
                getBaseActivity().setToolbarTitle(getString(R.string.audiobooks));
                break;
            case MagazineObject.CONTENT_TYPE_STREAM_RADIO:
                getBaseActivity().setToolbarTitle(getString(R.string.radios));
                break;
            case MagazineObject.CONTENT_TYPE_PODCAST:
                getBaseActivity().setToolbarTitle(getString(R.string.podcasts));
                break;
            default:
                getBaseActivity().setToolbarTitle((getString(R.string.issues)));
                break;
        }

        // Marked before any page exists, since pages built later report to loadingFinished.
        loadHandler.loadingStarted();

        toolbarScrollListener = new ToolbarScrollListener(recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        categoriesAdapter = new CategoriesAdapter(recyclerView, this::onCategorySelected);

        // The shared CategoriesResponse is filtered by content type before its sorted items fill
        // the strip, so these two calls keep this order.
        CategoriesResponse.getInstance().filterByType(contentTypeId);

        categoriesAdapter.setItems(CategoriesResponse.getInstance().getSortedItems(), selectedCategoryId);

        // Adds the editor selection category by default

        FensazoApi.getApi().issuesEditorSelection(8, 0,null,
                null, 0, 1, 1, FensazoTokenObject.getCurToken(), 1, null, null, null)
                .enqueue(editorSelectionByCategoriesCallback);

        // Built after the strip has its items, because the adapter's constructor sizes its list
        // slots from the strip's item count.
        issuesPagerAdapter = new IssuesListPagerAdapter(getContext(), categoriesAdapter, contentTypeId, this);
        issuesList.setAdapter(issuesPagerAdapter);
        issuesList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // -1 means no page has been selected yet, so the first selection never counts as
            // moving back.
            private int lastPosition = -1;

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // The pager index is also the strip index, since getCount returns the strip's item
                // count. The layout can be null if that page has not been built; analytics and the
                // strip selection still run before the null check.
                currentIssuesList = issuesPagerAdapter.getIssuesLayout(position);
                CategoryObject category = categoriesAdapter.getItems().get(position);
                selectedCategoryId = String.valueOf(category.id);
                AnalyticsStrategy analyticsStrategy = BaseFensazoApp.getAnalyticsStrategy();
                analyticsStrategy
                        .sendScreen(R.string.analytic_screen_magazinesscreen, CATEGORY + getCategoryName(category));

                categoriesAdapter.selectIndex(position);
                if (currentIssuesList == null) {
                    return;
                }
                // Example: going from page 3 to page 2 in list mode calls scrollToBound(true); a
                // forward move, or any move in grid mode, calls scrollToBound(false).
                if (position < lastPosition && !gridMode) // Moving back to a previous page in list mode
                    currentIssuesList.scrollToBound(true);
                else
                    currentIssuesList.scrollToBound(false);
                lastPosition = position;
            }

            @Override public void onPageScrollStateChanged(int state) {}

            // Returns issues' category name formatted
            private String getCategoryName(CategoryObject category) {
                // Example: tag "sport" or "SPORT" gives "Sport"; a null or empty tag gives the id,
                // e.g. "12".
                String categoryTag = category.tag;
                if (categoryTag == null || categoryTag.isEmpty()) {
                    return Integer.toString(category.id);
                } else {
                    categoryTag = categoryTag.substring(0, 1).toUpperCase() + categoryTag.substring(1).toLowerCase();
                    return categoryTag;
                }
            }
        });

        recyclerView.setAdapter(categoriesAdapter);


        if(CategoriesResponse.getInstance().getDisplayedItems().size()!=0){

            Log.d("ACAAA","HACER ESTO!");

        }

        // The saved id or tag is used to select the category in the strip; an empty value skips
        // selection.
        if (selectedCategoryId != null && !selectedCategoryId.isEmpty())
            categoriesAdapter.select(CategoryObject.findByIdOrTag(selectedCategoryId));

    }

    /**
     * Runs its work on the UI thread and takes the first section only. The strip gets category -5
     * with the section's name, or the default string when the name is empty. It goes at index 3
     * for signed-in users with an active subscription and at index 4 otherwise. Any exception,
     * such as a response with no sections, is logged and the strip stays as it was; onError
     * changes nothing.
     */
    protected final ResponseCallback<EditorSelectionResponse> editorSelectionByCategoriesCallback = new ResponseCallback<EditorSelectionResponse>() {
        @Override
        public void onSuccess(final EditorSelectionResponse editorSelection) {
            IssuesFragment.this.getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        IssuesResponse selection = editorSelection.sections.get(0);
                        String name = getResources().getString(R.string.editor_selection);
                        if(selection.sectionName != null && !selection.sectionName.equals("")){
                            name = selection.sectionName;
                        }
                        if(!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()){
                            categoriesAdapter.putItem(new CategoryObject(-5, name, "editor_selection"), 3);
                        }else{
                            categoriesAdapter.putItem(new CategoryObject(-5, name, "editor_selection"), 4);
                        }
                        categoriesAdapter.notifyDataSetChanged();
                        issuesPagerAdapter.notifyDataSetChanged();
                        // This only appends empty slots at the end, so slot contents no longer
                        // match positions after the insert; setting the adapter again rebuilds
                        // each page and overwrites its slot by position.
                        issuesPagerAdapter.syncIssuesLayoutsCount();
                        issuesList.setAdapter(issuesPagerAdapter);
                        // The insert shifts later indexes, so the saved category is selected again
                        // by id.
                        categoriesAdapter.setSelectedItem(selectedCategoryId);
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.d("Error",(e.getMessage() == null) ? "no message":e.getMessage());
                    }
                }
            });
        }

        @Override
        public void onError(int responseCode, String error) {
        }
    };

    /**
     * The index passed in is replaced by the strip's selected index, which drives both
     * selectedCategoryId and the pager. The smooth page change fires onPageSelected, which sets
     * selectedCategoryId again from the same category. Errors from the pager are printed and
     * ignored.
     */
    public final void onCategorySelected(int i) {
        selectedCategoryId = String.valueOf(categoriesAdapter.getItems().get(categoriesAdapter.getSelectedItemIndex()).id);
        i = categoriesAdapter.getSelectedItemIndex();
        try {
            issuesList.setCurrentItem(i, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Everything after super runs in one try block, so an error in toolbar setup also skips
     * initByArguments; it is only logged.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            if (SharedPreferencesAPI.exist("issuesGridMode")) {
                gridMode = SharedPreferencesAPI.getBoolean("issuesGridMode");
            }
            getBaseActivity().setSupportActionBar(toolbar);
            ActionBar actionBar = getBaseActivity().getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable burgerIcon = getResources().getDrawable(R.drawable.ic_burger);
            burgerIcon.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator((burgerIcon));
            initByArguments();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", (e.getMessage() == null) ? "no message" : e.getMessage());
        }
    }

    /**
     * The search dialog gets the item first. Home toggles the drawer and still reaches super. Grid
     * mode is consumed. Any other id is treated as a category id, because onCreateOptionsMenu adds
     * one item per category with the category id as item id.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (FensazoSearchDialog.onOptionsItemSelected(this, item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity)getActivity()).toggleDrawer();
                break;
            case R.id.grid_mode:
                toggleGridMode(item);
                return true;
            default:
                try {

                    categoriesAdapter.select(categoriesAdapter.getCategoryById(item.getItemId()));
                    categoriesAdapter.setSelectedItem(String.valueOf(item.getItemId()));
                }catch (Exception e){
                    Debug.error(e.toString());
                }
            // for categories
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The pager is switched before gridMode flips, because changeMode reads the old value to
     * decide each list's touch listener. The new mode is saved and the toolbar scroll state reset.
     */
    public final void toggleGridMode(MenuItem item) {
        if (item == null)
            return;
        issuesPagerAdapter.changeMode();
        gridMode = !gridMode;
        updateGridModeIcon(item);
        if (gridMode)
            BaseFensazoApp.getAnalyticsStrategy().magTileMode();
        else
            BaseFensazoApp.getAnalyticsStrategy().magRibbonMode();
        SharedPreferencesAPI.saveBoolean("issuesGridMode", gridMode);
        toolbarScrollListener.resetScroll();
    }

    /**
     * The audiobook menu has no grid item, so gridModeItem is set only for other content types.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (contentTypeId == MagazineObject.CONTENT_TYPE_AUDIOBOOK)
            inflater.inflate(R.menu.audiobooks_fragment, menu);
        else {
            inflater.inflate(R.menu.issues_fragment, menu);
            gridModeItem = menu.findItem(R.id.grid_mode);
            updateGridModeIcon(gridModeItem);
        }

        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this icon its own state, so the tint does not change other uses of
                // the same drawable.
                drawable.mutate();
                drawable.setColorFilter(
                        getResources().getColor(R.color.icon_main_color),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }

        // One plain item per strip category, using the category id as item id, so
        // onOptionsItemSelected can find the category from the item.
        if(categoriesAdapter!=null && categoriesAdapter.getItems()!=null){
            for(CategoryObject c : categoriesAdapter.getItems()){
                menu.add(0,c.id, 0, c.name);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shows ic_grid_on while in grid mode and ic_grid otherwise, then tints the new icon the same
     * way as the other menu icons.
     */
    public final void updateGridModeIcon(MenuItem item) {
        item.setIcon((gridMode ? R.drawable.ic_grid_on : R.drawable.ic_grid));
        try {
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(
                        getResources().getColor(R.color.icon_main_color),
                        PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", (e.getMessage() == null) ? "no message" : e.getMessage());
        }
    }

    /**
     * Saved under the same preference key and argument name that initByArguments reads, so the
     * category is restored when the view is created again.
     */
    @Override public void onStop() {
        SharedPreferencesAPI.saveString("issues.selectedCategoryId", selectedCategoryId);
        if(getArguments()!=null) {
            getArguments().putString("category", selectedCategoryId);
        }
        Log.d("IssuesFragment","saving issues.selectedCategoryId as " + selectedCategoryId);
        super.onStop();
    }

    /**
     * Back closes the overlay and is consumed only while it is visible; otherwise false lets the
     * caller handle it.
     */
    @Override public boolean onBackPressed() {
        if (dialogLayout != null && dialogLayout.getVisibility() == View.VISIBLE) {
            onCancelClick();
            return true;
        }
        return false;
    }

    @OnClick(R.id.download_button)
    public void onDownloadClick() {
        // An issue counts as downloaded only when both its id and magazine id match a cached
        // issue.
        for (IssueResponseEx loadedIssue : DownloadManager.getCachedIssues(true)) {
            if (loadedIssue.issue.id == selectedIssue.id && loadedIssue.issue.magazineId == selectedIssue.magazineId) {
                Toast.makeText(getActivity(), getResources().getString(R.string.issue_already_downloaded), Toast.LENGTH_SHORT).show();
                hideDialogLayout();
                return;
            }
        }

        if(!Connectivity.isConnected()){
            hideDialogLayout();
            Toast.makeText(BaseFensazoApp.getAppContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            return;
        }


        // A successful check downloads at once on Wi-Fi; otherwise the user is asked first, and
        // confirm enqueues with an extra true argument. Both paths send a status broadcast, close
        // the overlay and log the download. onError does nothing, so the overlay stays open.
        IssueFragment.checkDownloadIssue(this, selectedIssue, new DownloadManager.Callback() {
            @Override public void onSuccess(Object object) {
                if (Connectivity.isConnectedWifi(getActivity())) {
                    try{
                        DownloadManager.enqueueFullIssueDownload(selectedIssue.id, selectedIssue.getTitle(currentIssuesList.getMagazineById(selectedIssue.magazineId)));
                        sendDownloadStatusBroadcast(selectedIssue.id);
                        hideDialogLayout();
                        getAnalyticsStrategy().issueDownload(selectedIssue.id);
                    }catch (Exception e){
                        Log.d("Error", (e.getMessage() == null) ? "no message" : e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    // No prompt is opened while another dialog is showing.
                    if (dialog != null && dialog.isShowing())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.issue_alert_no_wifi))
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> confirm(dialogInterface, i))
                            .setNegativeButton(getString(R.string.no), (dialogInterface, i) -> decline(dialogInterface, i));
                    dialog = builder.create();
                    dialog.show();
                }
            }

            public final void confirm(DialogInterface dialogInterface, int i) {
                DownloadManager.enqueueFullIssueDownload(selectedIssue.id, true, selectedIssue.getTitle(currentIssuesList.getMagazineById(selectedIssue.magazineId)));
                sendDownloadStatusBroadcast(selectedIssue.id);
                dialogInterface.cancel();
                hideDialogLayout();
                getAnalyticsStrategy().issueDownload(selectedIssue.id);
            }

            public final void decline(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                hideDialogLayout();
            }

            @Override public void onError(Throwable throwable) {}
        });

    }

    /**
     * Cancels the queued download of the selected issue and closes the overlay.
     */
    @OnClick(R.id.cancel_download_button)
    public void onCancelDownloadClick() {
        DownloadManager.cancelIssue(selectedIssue.id);
        hideDialogLayout();
    }

    @OnClick({R.id.cancel_button, R.id.dialog_layout})
    public void onCancelClick() {
        hideDialogLayout();
    }

    /**
     * Only opens the confirmation; deletion runs from the dialog's positive button, while the
     * overlay closes at once.
     */
    @OnClick(R.id.remove_button)
    public void onRemoveStoredClick() {
        showRemoveDialog(selectedIssue.id);
        hideDialogLayout();
    }

    /**
     * Guests get the login dialog instead. For signed-in users the request result is ignored, and
     * the list marks the issue as not favourite right away.
     */
    @OnClick(R.id.unfavourite_button)
    public void onUnfavClick() {
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(getActivity());
            hideDialogLayout();
            return;
        }
        enqueue(FensazoApi.getApi().unfavorIssue(selectedIssue.id, FensazoTokenObject.getInstance().getToken()), new EmptyCallback<>());
        currentIssuesList.favourItem(selectedIssue, false);
        hideDialogLayout();
    }

    /**
     * Same flow as onUnfavClick; here a failure while marking the list item is caught and logged,
     * and the overlay still closes.
     */
    @OnClick(R.id.favourite_button)
    public void onFavClick() {
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(getActivity());
            hideDialogLayout();
            return;
        }
        enqueue(FensazoApi.getApi().favorIssue(selectedIssue.id, FensazoTokenObject.getInstance().getToken()), new EmptyCallback<>());
        try {
            currentIssuesList.favourItem(selectedIssue, true);
        } catch (Exception e) {
            Log.d("Error", (e.getMessage() == null) ? "no message" : e.getMessage());
        }
        hideDialogLayout();
    }

    /**
     * Fades to alpha 0 over 1 ms and sets GONE only when the animation ends, so the overlay stops
     * taking touches after the fade.
     */
    public final void hideDialogLayout() {
        dialogLayout
                .animate()
                .alpha(0f)
                .setDuration(1)
                .setListener(new AnimationEndListener() {
                    @Override public void onAnimationEnd(Animator animation) {
                        dialogLayout.setVisibility(View.GONE);
                    }
                });
    }

    public final void updateIssueControls() {
        // Shown only when the distribution model is 2 and the issue is neither bought nor free.
        priceLayout.setVisibility(FensazoProfileObject.getDistributionModel() == 2 && !selectedIssue.isBought() && !selectedIssue.isFree() ? View.VISIBLE : View.GONE);
        price.setText(selectedIssue.amount + CRED);

        // Both listeners consume every touch, so touches on the price never act as taps on the
        // views beneath.
        price.setOnTouchListener((v, event) -> true);
        priceLayout.setOnTouchListener((v, event) -> true);

        // Enqueued and not saved shows cancel; saved and not enqueued shows remove; neither shows
        // download. Enqueued and saved at once hides all three.
        downloadButton.setVisibility(DownloadManager.isIssueEnqueued(selectedIssue.id) || DownloadManager.isIssueSaved(selectedIssue.id, true) ? View.GONE : View.VISIBLE);
        cancelDownloadButton.setVisibility(DownloadManager.isIssueEnqueued(selectedIssue.id) && !DownloadManager.isIssueSaved(selectedIssue.id, true) ? View.VISIBLE : View.GONE);
        removeButton.setVisibility(!DownloadManager.isIssueEnqueued(selectedIssue.id) && DownloadManager.isIssueSaved(selectedIssue.id, true) ? View.VISIBLE : View.GONE);
        // in_favorite 1 shows unfavourite and 0 shows favourite; any other value hides both.
        unfavButton.setVisibility(selectedIssue.in_favorite == 1 ? View.VISIBLE : View.GONE);
        favButton.setVisibility(selectedIssue.in_favorite == 0 ? View.VISIBLE : View.GONE);

        // The reverse of hideDialogLayout: visibility becomes VISIBLE only after the 1 ms fade-in
        // ends, so onBackPressed sees the overlay as hidden until then.
        dialogLayout
                .animate()
                .alpha(1f)
                .setDuration(1)
                .setListener(new AnimationEndListener() {
                    @Override public void onAnimationEnd(Animator animation) {
                        dialogLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Sent through the local broadcast manager with the issue id and progress -1, right after a
     * download is enqueued.
     */
    public final void sendDownloadStatusBroadcast(int id) {
        Intent intent = new Intent("ru.fensazo.android.DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS");
        intent.putExtra("id", id);
        intent.putExtra("progress", -1);
        LocalBroadcastManager.getInstance(BaseFensazoApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Inner class that builds one issue-list page per strip category and uses the fragment's
     * gridMode, swipe listener, toolbar and load handler. issuesLayouts keeps one slot per
     * category, which stays null until that page is built.
     */
    public class IssuesListPagerAdapter extends PagerAdapter {
        public Context ctx;
        public CategoriesAdapter categoriesAdapter;
        public List<SwipeRefreshIssuesList> issuesLayouts;
        public LayoutInflater inflater;
        public SwipeRefreshIssuesList currentIssuesList;
        public int contentTypeId;
        public Fragment fragment;

        public IssuesListPagerAdapter(Context context, CategoriesAdapter categoriesAdapter, int contentTypeId, Fragment fragment) {
            ctx = context;
            this.categoriesAdapter = categoriesAdapter;
            this.contentTypeId = contentTypeId;
            this.fragment = fragment;
            reCreateIssuesLayouts();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Resets every slot to null, one per current category.
         */
        public void reCreateIssuesLayouts(){
            issuesLayouts = new ArrayList<>(categoriesAdapter.getItemCount());
            for(int i = 0 ; i < categoriesAdapter.getItemCount(); i++)
                issuesLayouts.add(null);
        }

        public void syncIssuesLayoutsCount() {
            while (issuesLayouts.size() < categoriesAdapter.getItemCount())
                issuesLayouts.add(null);
        }

        /**
         * POSITION_NONE makes the pager treat every page as gone after each notifyDataSetChanged,
         * so all pages are rebuilt.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override public int getCount() {
            return categoriesAdapter.getItemCount();
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns null when no slot exists yet for the position, e.g. between a category insert
         * and syncIssuesLayoutsCount. Otherwise it inflates a page, configures its list for the
         * content type and current mode, starts loading the category at this position, and stores
         * the list in the position's slot.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position >= issuesLayouts.size())
                return null;


            View itemView = inflater.inflate(R.layout.fragment_issues_list, container, false);
            currentIssuesList = ButterKnife.findById(itemView, R.id.selected_issues_list);
            currentIssuesList.setContentTypeId(contentTypeId);
            currentIssuesList.setTitleVisibility(View.GONE);
            currentIssuesList.setLarge(true);
            currentIssuesList.allowVerticalSwipes();
            currentIssuesList.setItemSelectListener(this::setSelectedIssue);

            // A new list is switched once when grid mode is on, as changeMode does for lists that
            // already exist, and gets the swipe-blocking listener.
            if (gridMode) {
                currentIssuesList.switchMode();
                currentIssuesList.setOnTouchListener(swipeListener);
            }

            currentIssuesList.setFilterArticles(filterArticles);

            // The shared listener built on the category strip is added to every page, alongside
            // one that is bound to the toolbar.
            currentIssuesList.addCustomScrollListener(toolbarScrollListener);
            currentIssuesList.addCustomScrollListener(new ToolbarScrollListener(toolbar));

            currentIssuesList.loadCategoryIssues(categoriesAdapter.getItems().get(position));
            currentIssuesList.addOnLoadingFinishedCallback(loadHandler::loadingFinished);

            issuesLayouts.set(position, currentIssuesList);

            // The pager reports no selection for its initial page, nor when the adapter is set again,
            // so the current page's new list is made current here.
            if (position == issuesList.getCurrentItem())
                IssuesFragment.this.currentIssuesList = currentIssuesList;

            // Add list to the issuesList
            container.addView(itemView);

            return itemView;
        }

        /**
         * Item-select callback of every page: stores the issue and refreshes and shows the
         * overlay.
         */
        public final void setSelectedIssue(IssueObject issue) {
            selectedIssue = issue;
            updateIssueControls();
        }

        public SwipeRefreshIssuesList getIssuesLayout(int position) {
            return issuesLayouts.get(position);
        }

        /**
         * Removes the page view; the list stays in its slot in issuesLayouts.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        /**
         * Switches only lists that have been built; null slots are skipped and take the mode from
         * gridMode when instantiateItem creates them.
         */
        public void changeMode() {
            for (SwipeRefreshIssuesList list : issuesLayouts)
                if (list != null) {
                    list.switchMode();
                    // Called before gridMode flips, so a list enters grid mode while gridMode is false.
                    list.setOnTouchListener(gridMode ? null : swipeListener);
                }
        }

        /**
         * Pushes the fragment's current filterArticles value to every built list.
         */
        public void changeArticlesFilter() {
            for (IssuesListLayout list : issuesLayouts)
                if (list != null) list.setFilterArticles(filterArticles);
        }
    }

    /**
     * Does nothing while another dialog is showing; otherwise asks before deleting the stored
     * issue with this id.
     */
    public final void showRemoveDialog(int id) {
        if (dialog != null && dialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.deletion_alert_message))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(getString(R.string.delete), (dialogInterface, i) -> deleteStoredIssue(id, dialogInterface, i))
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> cancelDialog(dialogInterface, i));
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes the stored issue, closes the dialog and records the removal in analytics.
     */
    public final void deleteStoredIssue(int id, DialogInterface dialogInterface, int i) {
        DownloadManager.deleteIssue(id);
        dialogInterface.cancel();
        getAnalyticsStrategy().issueRemove(id);
    }

    /**
     * Negative-button action of the removal prompt; it only closes the dialog.
     */
    public static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }


}
