/*
 * Hosts the app's main screen: a navigation drawer whose items open content fragments, plus the
 * entry points for push notifications, the rate dialog, download notification actions and Play
 * billing. onCreate builds the drawer, adapts its items to the login state and the available
 * content types, then picks the first fragment from the launch intent. Drawer clicks pass through
 * onItemClick, which blocks most items while offline, to onNavigationItemClick. That method opens
 * fragments or calls the static showIssue, showArticle and showCategory helpers, which any
 * BaseActivity can also use. Billing updates arrive in onPurchasesUpdated, which reports
 * subscriptions to the server and refreshes the cached profile through updateProfile.
 */
package ru.fensazo.android.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.vorlonsoft.android.rate.AppRate;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.ArticlesFragment;
import ru.fensazo.android.fragment.BrowserFragment;
import ru.fensazo.android.fragment.HelpFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.fragment.LoginFragment;
import ru.fensazo.android.fragment.MainFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.fragment.ProfileFragment;
import ru.fensazo.android.iab.billing.BillingManager;
import ru.fensazo.android.iab.billing.BillingProvider;
import ru.fensazo.android.iab.skulist.SubscriptionFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Articles;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.util.settings.ApiSettings;
import ru.fensazo.android.view.CustomClickableTextView;
import ru.fensazo.android.view.SubscribeButtonLayout;

/**
 * Acts as its own BillingProvider and billing listener: the BillingManager created at the end of
 * onCreate calls back into onPurchasesUpdated, and the subscription dialog reads purchase state
 * through the isPremium and isGold checks below.
 */
public class MainActivity extends BaseActivity  implements SubscriptionFragment.OnFragmentInteractionListener, BillingProvider, BillingManager.BillingUpdatesListener {

    /**
     * Receives the Cancel and Reload actions from download notifications. It is set in
     * registerNotificationReceiver and cleared in unregisterNotificationReceiver, so onDestroy
     * never unregisters it twice.
     */
    protected BroadcastReceiver notificationReceiver;
    protected DrawerLayout drawerLayout;
    /**
     * Listens to the drawer and is synced in onPostCreate and onConfigurationChanged. Its
     * indicator is switched off in onCreate, and toggleDrawer opens and closes the drawer instead.
     */
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Container whose direct children are the drawer items; initItems attaches onItemClick to
     * every one of them.
     */
    protected LinearLayout drawerList;
    /**
     * Read by the main-screen drawer item so that choosing it while a MainFragment is current does
     * nothing; this class reads it but never assigns it.
     */
    public Fragment currentFragment;
    /**
     * Number of back-stack changes since this activity was created, incremented by
     * onBackStackChanged and exposed through getTrips.
     */
    protected int trips = 0;
    /**
     * Subscription dialog, created lazily by showAcquireFragment and then reused.
     * onPurchasesUpdated dismisses it when a purchase change arrives while it is visible.
     */
    public SubscriptionFragment acquireFragment;
    public BillingManager billingManager;
    /**
     * Last list delivered by onPurchasesUpdated. It stays null until the first update and is the
     * basis of every isPremium and isGold check.
     */
    public List purchases;

    /**
     * Sets up the rate dialog and marks the tutorial and first-entry flags as done, then builds
     * the drawer. It opens a starting fragment only when savedInstanceState is null, because on
     * recreation the fragment manager restores the previous fragments itself. The notification
     * receiver, back-stack listener and BillingManager are set up on every creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // configuring Rate Dialog
        AppRate.with(this)
                .setStoreType(5)
                .setTimeToWait(86400000L, (short) 1)
                .setLaunchTimes((byte) 5)
                .setRemindTimeToWait(86400000L, (short) 1)
                .setRemindLaunchesNumber((byte) 3)
                .setSelectedAppLaunches((byte) 1)
                .setShowLaterButton(true)
                .set365DayPeriodMaxNumberDialogLaunchTimes((short) 3)
                .setVersionCodeCheck(true)
                .setVersionNameCheck(true)
                .setDebug(false)
                .setOnClickButtonListener(this::onRateButtonClick)
                .monitor();
        // show the Rate Dialog if conditions are met
        if (AppRate.with(this).getStoreType() == 5) {
            // on Google Play the dialog is skipped when Play services are missing
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) !=
                    ConnectionResult.SERVICE_MISSING) {
                AppRate.showRateDialogIfMeetsConditions(this);
            }
        } else {
            // Any other store type shows the dialog whenever the library's launch and time
            // conditions are met, with no Play services check.
            AppRate.showRateDialogIfMeetsConditions(this);
        }



        // Both flags are written as true on every creation of this screen, so later reads of them
        // see the tutorial and first entry as already done.
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);
        SharedPreferencesAPI.saveBoolean("FIRST_ENTER", true);


        // super.onCreate runs only after the rate dialog setup and the preference writes, and
        // setContentView must come before every findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setDrawerScrollViewWidth();
        drawerList = (LinearLayout) findViewById(R.id.drawer_list);


        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(drawerToggle);

        // skipAuth picks the drawer variant. Signed-in users get the logout item and their user
        // name; users who skipped login get a login item and lose the shelf, options and user name
        // items.
        if (!FensazoProfileObject.skipAuth) {
            initProfile();
        } else {
            initSkippedProfile();
        }

        if (savedInstanceState == null) {
            // withInternet defaults to true when the extra is absent. An explicit false starts on
            // the shelf with tab 3 selected instead of the main screen.
            if(getIntent().getBooleanExtra("withInternet", true)) {
                // A launch from a push carries a fromPush value, and its text picks the target;
                // the checks run in the order issue, article, url.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromPush")) {

                    String fromPushString = getIntent().getExtras().getString("fromPush");
                    String pushId = getIntent().getExtras().getString("pushId");
                    String pushIssueId = getIntent().getExtras().getString("pushIssueId");
                    String pushArticleId = getIntent().getExtras().getString("pushArticleId");
                    String pushUrl = getIntent().getExtras().getString("url");
                    String title = getIntent().getExtras().getString("title");
                    String body = getIntent().getExtras().getString("body");

                    if (fromPushString != null && fromPushString.contains("issue")) {
                        // MainFragment is opened first so it sits beneath the issue screen that
                        // showIssue opens later. Integer.parseInt throws NumberFormatException if
                        // pushIssueId is missing or not numeric.
                        AndroidUtils.openFragment(this, new MainFragment());

                        showIssue(Integer.parseInt(pushIssueId));
                    } else if (fromPushString != null && fromPushString.contains("article")) {
                        AndroidUtils.openFragment(this, new MainFragment());

                        // The article route also parses pushIssueId, which showArticle needs when
                        // the distribution model is 2.
                        showArticle(Integer.parseInt(pushArticleId), Integer.parseInt(pushIssueId), this);
                    } else if (fromPushString != null && fromPushString.contains("url")) {
                        AndroidUtils.openFragment(this, new MainFragment());

                        // intent to open browser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // The raw url extra is parsed as given. If no app can handle the view
                        // intent, the user gets a toast instead of a crash.
                        browserIntent.setData(Uri.parse(pushUrl));
                        try {
                            MainActivity.this.startActivity(browserIntent);
                        } catch(ActivityNotFoundException e) {
                            Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Fragment fragment = new MainFragment();
                        // Any other fromPush value hands all launch extras to MainFragment as its
                        // arguments.
                        fragment.setArguments(getIntent().getExtras());
                        AndroidUtils.openFragment(this, fragment);
                    }
                } else {
                    AndroidUtils.openFragment(this, new MainFragment());
                }
            } else {
                MyShelfFragment myShelfFragment = new MyShelfFragment();
                myShelfFragment.setSelectedTab(3);
                AndroidUtils.openFragment(this, myShelfFragment);

            }
        }
        // initItems runs after the starting fragment is chosen. It wires every drawer item and
        // hides items whose content type is missing from CategoriesResponse.
        initItems();
        registerNotificationReceiver();



        // Every back-stack change, whether a push or a pop, bumps the trips counter.
        getSupportFragmentManager().addOnBackStackChangedListener(
                this::onBackStackChanged);



        // Billing
        billingManager = new BillingManager(this, this);
    }

    /**
     * Only logs which rate-dialog button was pressed, tagged with the activity's class name.
     */
    private void onRateButtonClick(byte which) {
        Log.d(getLocalClassName(), Byte.toString(which));
    }

    private void onBackStackChanged() {
        trips++;
    }



    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public boolean isTankFull() {
        return false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle's state in line with the drawer once the view hierarchy has been
        // restored.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before super.onDestroy, so broadcasts stop reaching this
        // activity while it is destroyed.
        unregisterNotificationReceiver();
        super.onDestroy();

    }

    public void setDrawerScrollViewWidth() {
    }

    public void initItems() {
        // Every direct child of the drawer list gets the shared click listener. A new item added
        // to the layout only needs a matching case in onNavigationItemClick.
        int count = drawerList.getChildCount();

        for (int i = 0; i < count; i++) {
            final View view = drawerList.getChildAt(i);

            view.setOnClickListener(onItemClick);
        }

        // When no CategoriesResponse is loaded, all content-type items stay visible. Otherwise
        // each item whose type is absent from the response is hidden, and a view that cannot be
        // found is simply skipped.
        if (CategoriesResponse.getInstance() != null) {
            if (!CategoriesResponse.getInstance().hasType(MagazineObject.CONTENT_TYPE_MAGAZINE)) {
                final CustomClickableTextView magazinesTextView = findViewById(R.id.journals_item);

                if (magazinesTextView != null) {
                    magazinesTextView.setVisibility(View.GONE);
                }
            }

            if (!CategoriesResponse.getInstance().hasType(MagazineObject.CONTENT_TYPE_AUDIOBOOK)) {
                final CustomClickableTextView audiobooksTextView = findViewById(R.id.audiobooks_item);

                if (audiobooksTextView != null) {
                    audiobooksTextView.setVisibility(View.GONE);
                }
            }

            if (!CategoriesResponse.getInstance().hasType(MagazineObject.CONTENT_TYPE_BOOK)) {
                final CustomClickableTextView booksTextView = findViewById(R.id.books_item);

                if (booksTextView != null) {
                    booksTextView.setVisibility(View.GONE);
                }
            }

            if (!CategoriesResponse.getInstance().hasType(MagazineObject.CONTENT_TYPE_NEWSPAPER)) {
                final CustomClickableTextView newspapersTextView = findViewById(R.id.newspapers_item);

                if (newspapersTextView != null) {
                    newspapersTextView.setVisibility(View.GONE);
                }
            }

            if (!CategoriesResponse.getInstance().hasType(MagazineObject.CONTENT_TYPE_STREAM_RADIO)) {
                final CustomClickableTextView radiosTextView = findViewById(R.id.radios_item);

                if (radiosTextView != null) {
                    radiosTextView.setVisibility(View.GONE);
                }
            }

            if (!CategoriesResponse.getInstance().hasType(MagazineObject.CONTENT_TYPE_PODCAST)) {
                final CustomClickableTextView podcastsTextView = findViewById(R.id.podcasts_item);

                if (podcastsTextView != null) {
                    podcastsTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void initProfile() {
        CustomClickableTextView logoutTextView = findViewById(R.id.logout_image);

        // The existing compound drawables are read so that only the left one is replaced; the top,
        // right and bottom drawables are passed back unchanged.
        Drawable[] d = logoutTextView.getCompoundDrawables();
        Drawable originalDrawable = getResources().getDrawable(R.drawable.logout_menu_item);
        // The drawable returned by the ScaleDrawable is the original one. Its 20 dp square size
        // therefore comes from setBounds, which setCompoundDrawables needs, and it is tinted with
        // icon_tint.
        Drawable resizedDrawable = new ScaleDrawable(originalDrawable, 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20)).getDrawable();
        resizedDrawable.setBounds(0, 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20));
        resizedDrawable.setColorFilter(getResources().getColor(R.color.icon_tint), PorterDuff.Mode.SRC_ATOP);

        logoutTextView.setText(R.string.logout_menu_text);
        logoutTextView.setCompoundDrawables(resizedDrawable, d[1], d[2], d[3]);

        TextView userNameTextView = findViewById(R.id.user_name_text_view);
        String username = FensazoTokenObject.getCurUsername();

        // A username made only of digits is shown as a phone number through formatPhone; any other
        // username is shown as stored.
        if (username != null && username.matches("\\d+")) {
            username = formatPhone(username);
        }

        if (userNameTextView != null && username != null) {
            userNameTextView.setText(username);
        }

        // Signed-in users get the options item enabled and clickable. The subscribe,
        // cancel-subscription and terms items are hidden.
        CustomClickableTextView optionsTextView = findViewById(R.id.options_item);
        optionsTextView.setVisibility(View.VISIBLE);
        optionsTextView.setClickable(true);
        CustomClickableTextView cancelSusItem = findViewById(R.id.subscribe_item);
        cancelSusItem.setVisibility(View.GONE);
        CustomClickableTextView cancelSus = findViewById(R.id.cancel_sus);
        cancelSus.setVisibility(View.GONE);
        CustomClickableTextView terminosCondiciones = findViewById(R.id.terminos_condiciones);
        terminosCondiciones.setVisibility(View.GONE);
    }

    /**
     * Mirrors initProfile for a user who skipped login. It applies the same 20 dp icon sizing with
     * the login drawable and hides the user name, shelf and options items, also making them
     * unclickable; subscribe, cancel-subscription and terms are hidden as well.
     */
    public void initSkippedProfile() {
        CustomClickableTextView logoutTextView = findViewById(R.id.logout_image);

        Drawable[] d = logoutTextView.getCompoundDrawables();
        Drawable originalDrawable = getResources().getDrawable(R.drawable.login_menu_item);
        Drawable resizedDrawable = new ScaleDrawable(originalDrawable, 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20)).getDrawable();
        resizedDrawable.setBounds(0, 0, AndroidUtils.dpToPx(20), AndroidUtils.dpToPx(20));
        resizedDrawable.setColorFilter(getResources().getColor(R.color.icon_tint), PorterDuff.Mode.SRC_ATOP);

        logoutTextView.setText(R.string.login_menu_text);
        logoutTextView.setCompoundDrawables(resizedDrawable, d[1], d[2], d[3]);

        TextView userNameTextView = findViewById(R.id.user_name_text_view);

        userNameTextView.setVisibility(View.GONE);
        userNameTextView.setClickable(false);

        CustomClickableTextView myShelfItem = findViewById(R.id.my_shelf_item);
        myShelfItem.setVisibility(View.GONE);
        myShelfItem.setClickable(false);

        CustomClickableTextView optionsItem = findViewById(R.id.options_item);
        optionsItem.setVisibility(View.GONE);
        optionsItem.setClickable(false);

        CustomClickableTextView subscribeItem = findViewById(R.id.subscribe_item);
        subscribeItem.setVisibility(View.GONE);

        CustomClickableTextView cancelSus = findViewById(R.id.cancel_sus);
        cancelSus.setVisibility(View.GONE);

        CustomClickableTextView termCon = findViewById(R.id.terminos_condiciones);
        termCon.setVisibility(View.GONE);
    }

    // offline, only the logout, shelf and user name items stay usable
    protected View.OnClickListener onItemClick = view -> {
            if (Connectivity.isConnected() || view.getId() == R.id.logout_image || view.getId() == R.id.my_shelf_item || view.getId() == R.id.user_name_text_view) {
                onNavigationItemClick(view.getId());
            } else {
                IssueFragment.openNoConnectionDialog(MainActivity.this);
            }
    };

    /**
     * True only while the subscription dialog exists and is visible. onPurchasesUpdated uses this
     * to decide whether to dismiss it and show progress.
     */
    public boolean isAcquireFragmentShown() {
        return acquireFragment != null && acquireFragment.isVisible();
    }

    public void showAcquireFragment() {
        // The purchase list is handed over only when the fragment is first built; later calls
        // reuse that instance as it is.
        if (acquireFragment == null) {
            acquireFragment = new SubscriptionFragment();
            acquireFragment.setPurchaseList(purchases);
        }


        if (!isAcquireFragmentShown()) {
            acquireFragment.show(getSupportFragmentManager(), "dialog");
            // If billing setup has already produced a response code above -1, the dialog is told
            // right away that the manager is ready. onBillingClientSetupFinished in this class
            // does not notify it.
            if (billingManager != null && billingManager.getBillingClientResponseCode() > -1) {
                acquireFragment.onManagerReady(this);
            }
        }

    }

    /**
     * itemId is not used here; every navigation click closes all drawers before its own action
     * runs.
     */
    public void onNavigationDrawersBehaviour(int itemId) {
        drawerLayout.closeDrawers();
    }

    public void toggleDrawer() {
        try {
            // DrawerLayout throws if no drawer has LEFT gravity. The catch only prints the stack
            // trace, so the drawer stays as it was.
            if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.openDrawer(Gravity.LEFT);
            } else {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onNavigationItemClick(int itemId) {
        onNavigationDrawersBehaviour(itemId);

        switch (itemId) {
            case R.id.main_screen_item:
                // Choosing the main screen pops the whole back stack, including its first entry,
                // before opening a new MainFragment. Nothing happens when a MainFragment is
                // already current.
                if (!(currentFragment instanceof MainFragment)) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    AndroidUtils.openFragment(this, new MainFragment());
                }
                break;

            case R.id.articles_item:
                Debug.info("Click on menu item articles_item");

                AndroidUtils.openFragment(this, ArticlesFragment.newInstance());
                break;
            // All six content-type items share one path. The saved issues.selectedCategoryId is
            // passed as the category value; when it is null or empty, the fallback is -4 for a
            // signed-in user with an active subscription and -2 otherwise. showCategory then maps
            // the item id to a content type.
            case R.id.journals_item:
            case R.id.audiobooks_item:
            case R.id.books_item:
            case R.id.newspapers_item:
            case R.id.radios_item:
            case R.id.podcasts_item:
                if (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.isSubscriptionActive()) {
                    String selectedCategoryId = SharedPreferencesAPI.getString("issues.selectedCategoryId");

                    if (selectedCategoryId == null || selectedCategoryId.isEmpty()) {
                        selectedCategoryId = "-4";
                    }

                    showCategory(itemId, selectedCategoryId);
                } else {
                    String selectedCategoryId = SharedPreferencesAPI.getString("issues.selectedCategoryId");

                    if (selectedCategoryId == null || selectedCategoryId.isEmpty()) {
                        selectedCategoryId = "-2";
                    }

                    showCategory(itemId, selectedCategoryId);
                }
                break;
            case R.id.my_shelf_item:
                AndroidUtils.openFragment(this, new MyShelfFragment());
                break;
            case R.id.help_item:
                AndroidUtils.openFragment(this, new HelpFragment());
                break;
            case R.id.options_item:
                // Fetches fresh profile data before opening ProfileFragment. A null response or
                // body, or a failed call, leaves the screen unchanged and shows no message.
                FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken())
                        .enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                if (response != null && response.body() != null) {
                                    FensazoProfileObject creditUserInfo = (FensazoProfileObject) response.body();
                                    FensazoProfileObject.save(creditUserInfo);
                                    // Status and credit are copied onto the current token object
                                    // so that code reading it sees the new values.
                                    FensazoTokenObject.getInstance().status =  creditUserInfo.status;
                                    FensazoTokenObject.getInstance().credit = creditUserInfo.credit;
                                    Fragment fragment = new ProfileFragment();
                                    AndroidUtils.openFragment(MainActivity.this, fragment);
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {

                            }
                        });
                break;

            case R.id.user_name_text_view:
                // Works like the options item but shows a progress indicator, which is hidden on
                // both success and failure. Any exception while reading or saving the body opens
                // the no-connection dialog on the current active activity.
                showProgress();

                FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken())
                        .enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                hideProgress();
                                try {
                                    FensazoProfileObject obj = (FensazoProfileObject) response.body();
                                    FensazoProfileObject.save(obj);

                                    if (FensazoTokenObject.getInstance() != null) {
                                        FensazoTokenObject.getInstance().status = obj.status;
                                        FensazoTokenObject.getInstance().credit = obj.credit;
                                    }

                                    AndroidUtils.openFragment(MainActivity.this, new ProfileFragment());
                                } catch (Exception e) {
                                    IssueFragment.openNoConnectionDialog(BaseActivity.getCurrentActiveActivity());
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                hideProgress();
                            }
                        });

                break;

            case R.id.subscribe_item:
                showAcquireFragment();
                break;
            case R.id.faq_item:
                BrowserFragment faqFragment = new BrowserFragment();
                // The FAQ address carries the country code saved by LoginFragment as a query
                // parameter.
                faqFragment.setArgs(getString(R.string.faq), "https://help.example/faq_mobile.php?countryCode=" + SharedPreferencesAPI.getString(LoginFragment.SELECTED_COUNTRY_NAME_CODE));
                AndroidUtils.openFragment(this, faqFragment);
                break;
            case R.id.terminos_condiciones:
                BrowserFragment termsFragment = new BrowserFragment();
                termsFragment.setArgs(getString(R.string.terms_and_conditions), "https://portal.example/condiciones");
                AndroidUtils.openFragment(this, termsFragment);
                break;
            case R.id.cancel_sus:
                BrowserFragment cancelSusFragment = new BrowserFragment();
                cancelSusFragment.setArgs(getString(R.string.cancel_sus_text), "https://portal.example/ayudaPortalWifi");
                AndroidUtils.openFragment(this, cancelSusFragment);
                break;
            case R.id.logout_image:

                // Users who skipped login go straight to LoginActivity. Signed-in users must
                // confirm in a dialog before AndroidUtils.logout runs.
                if (FensazoProfileObject.skipAuth) {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.confirm_exit)
                            .setPositiveButton(R.string.yes, this::onLogoutConfirm)
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
                break;
        }
    }

    private void onLogoutConfirm(DialogInterface dialog, int which) {


        logoutPositive();
    }

    /**
     * The sign-out itself is delegated to AndroidUtils.logout with this activity.
     */
    public void logoutPositive() {
        AndroidUtils.logout(this);
    }

    /**
     * These instance overloads bind the static helpers below to this activity; the single-argument
     * showArticle passes -1 as the issue id.
     */
    public void showIssue(int issueExtId) {
        showIssue(issueExtId, this);
    }

    public void showArticle(int articleExtId) {
        showArticle(articleExtId, -1, this);
    }

    public void showArticle(int articleExtId, int issueExtId) {
        showArticle(articleExtId, issueExtId, this);
    }


    public void showCategory(int categoryId, String categoryTypeTitle) {
        showCategory(categoryId, categoryTypeTitle, this);
    }

    /**
     * Static so any context can ask an anonymous user to sign in. Only the positive button acts,
     * starting LoginActivity from the given context.
     */
    public static void openLoginDialog(Context context) {
        new AlertDialog.Builder(context, R.style.LightAlertDialogStyle)
                .setMessage(R.string.login_dialog_text)
                .setNegativeButton(R.string.no, MainActivity::onLoginDialogCancel)
                .setPositiveButton(R.string.yes, (dialog, which) -> onLoginDialogConfirm(context, dialog, which))
                .show();
    }

    private static void onLoginDialogConfirm(Context context, DialogInterface dialog, int which) {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        context.startActivity(loginIntent);
    }

    private static void onLoginDialogCancel(DialogInterface dialog, int which) {

    }

    /**
     * Loads the issue with the current token and opens IssueFragment for it with its magazine. A
     * null body only ends the progress, a network failure also shows an issue_not_found toast, and
     * offline the no-connection dialog opens without any request.
     */
    public static void showIssue(int issueExtId, final BaseActivity activity) {
        if (Connectivity.isConnected()) {
            activity.showProgress();

            FensazoApi.getApi().issue(issueExtId, FensazoTokenObject.getCurToken(), 1, 1)
                    .enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            activity.hideProgress();

                            if (response.body() == null) {
                                return;
                            }

                            IssueFragment newFragment = new IssueFragment();
                            newFragment.setIssue((IssueObject)response.body(), ((IssueObject)response.body()).magazine);
                            AndroidUtils.openFragment(activity, newFragment);
                        }

                        @Override
                        public void onFailure(Call call, Throwable t) {
                            activity.hideProgress();
                            Toast.makeText(activity, R.string.issue_not_found, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            IssueFragment.openNoConnectionDialog(activity);
        }
    }

    public static void showArticle(int articleExtId, final int issueExtId, final BaseActivity activity) {
        if (Connectivity.isConnected()) {
            // With distribution model 2 the whole issue is fetched: a bought issue opens in the
            // reader at this article, and otherwise the issue screen opens with the article
            // preselected. Other models download the single article instead.
            if (FensazoProfileObject.getDistributionModel() == 2) {
                FensazoApi.getApi().issue(issueExtId, FensazoTokenObject.getCurToken(), 1, 1)
                        .enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                activity.hideProgress();

                                IssueObject issueObject = (IssueObject) response.body();

                                if (issueObject == null) {
                                    return;
                                }

                                if (issueObject.isBought()) {
                                    Articles.openInReader(activity, issueObject, articleExtId);
                                } else {
                                    IssueFragment newFragment = new IssueFragment();
                                    newFragment.setIssue(issueObject, issueObject.magazine);
                                    newFragment.setArticleId(articleExtId);

                                    AndroidUtils.openFragment(activity, newFragment);
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                activity.hideProgress();
                            }
                        });
            } else {
                FensazoApi.getApi().downloadArticle(articleExtId, FensazoTokenObject.getCurToken(), 1)
                        .enqueue(new Callback() {

                                     @Override
                                     public void onResponse(Call call, Response response) {
                                         activity.hideProgress();
                                         // The raw HTTP status picks the outcome, so a 403 is
                                         // handled even though it carries no body.
                                         int statusCode = response.raw().code();

                                         switch (statusCode) {
                                             case 200: {
                                                 if (response.body() == null) {
                                                     return;
                                                 }
                                                 int articleId = ((ArticleObject) response.body()).id;

                                                 // The reader opens on the issue embedded in the
                                                 // downloaded article, using the id the server
                                                 // returned rather than the requested one.
                                                 Articles.openInReader(activity, ((ArticleObject) response.body()).issue, articleId);

                                                 break;
                                             }

                                             // For a 403, anonymous users are offered login and
                                             // users without an active subscription get the
                                             // subscribe dialog. Anyone else sees a generic error
                                             // toast.
                                             case 403: {
                                                 if (FensazoProfileObject.skipAuth) {
                                                     MainActivity.openLoginDialog(activity);
                                                 } else if (!SubscriptionInfoResponse.isSubscriptionActive()) {
                                                     SubscribeButtonLayout.openArticleSubscribeDialog(activity);
                                                 } else {
                                                     Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_SHORT).show();

                                                 }
                                                 break;
                                             }

                                             default: {
                                                 Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                                                 break;
                                             }
                                         }
                                     }

                                     @Override
                                     public void onFailure(Call call, Throwable t) {
                                         activity.hideProgress();
                                         Toast.makeText(activity, R.string.article_not_found, Toast.LENGTH_SHORT).show();

                                }
                            }
                        );
            }
        } else {
            IssueFragment.openNoConnectionDialog(activity);
        }

    }

    /**
     * Shortcut for a named category that always uses the magazines content type.
     */
    public static void showCategory(String categoryName, final BaseActivity activity) {
        showCategory(R.id.journals_item, categoryName, activity);
    }

    public static void showCategory(int categoryId, String categoryTypeTitle, final BaseActivity activity) {
            // The category string goes into the arguments as given. An item id outside the six
            // cases leaves contentTypeId unset.
            Fragment issuesFragment = new IssuesFragment();
            Bundle args = new Bundle();
            args.putString("category", categoryTypeTitle);
            switch (categoryId) {
                case R.id.journals_item:
                    args.putInt("contentTypeId", MagazineObject.CONTENT_TYPE_MAGAZINE);
                    break;

                case R.id.books_item:
                    args.putInt("contentTypeId", MagazineObject.CONTENT_TYPE_BOOK);
                    break;

                case R.id.newspapers_item:
                    args.putInt("contentTypeId", MagazineObject.CONTENT_TYPE_NEWSPAPER);
                    break;

                case R.id.audiobooks_item:
                    args.putInt("contentTypeId", MagazineObject.CONTENT_TYPE_AUDIOBOOK);
                    break;
                case R.id.radios_item:
                    args.putInt("contentTypeId", MagazineObject.CONTENT_TYPE_STREAM_RADIO);
                    break;
                case R.id.podcasts_item:
                    args.putInt("contentTypeId", MagazineObject.CONTENT_TYPE_PODCAST);
                    break;
            }

            issuesFragment.setArguments(args);

            // The fragment tag is the item id as text. The title check runs only when openFragment
            // returns false; then, for the category oirevistas in any letter case, the fragment
            // from AndroidUtils.getDoubleOpening gets the same arguments and is re-initialised
            // through initByArguments.
            if (!AndroidUtils.openFragment(activity, issuesFragment, String.valueOf(categoryId)) && categoryTypeTitle.equalsIgnoreCase("oirevistas")) {
                issuesFragment = AndroidUtils.getDoubleOpening(activity, issuesFragment, String.valueOf(categoryId));
                issuesFragment.setArguments(args);

                ((IssuesFragment) issuesFragment).initByArguments();
            }
    }


    /**
     * Refreshes the cached profile and copies status and credit onto the token object; both
     * subscribe and unsubscribe results end here. withProgress decides whether a progress
     * indicator is shown and later hidden.
     */
    public void updateProfile(final boolean withProgress) {
        if (withProgress) {
            showProgress();
        }
        FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken()).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                if (withProgress) {
                    hideProgress();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    FensazoProfileObject creditUserInfo = (FensazoProfileObject) response.body();
                    if (creditUserInfo != null) {
                        FensazoProfileObject.save(creditUserInfo);
                    }

                    // With a null body the save is skipped, but the field reads below then throw
                    // inside the try and open the no-connection dialog, provided a token instance
                    // exists.
                    if (FensazoTokenObject.getInstance() != null) {
                        FensazoTokenObject.getInstance().status = creditUserInfo.status;
                        FensazoTokenObject.getInstance().credit = creditUserInfo.credit;
                    }
                } catch (Exception e) {
                    IssueFragment.openNoConnectionDialog(MainActivity.this);
                }

                // Progress is hidden after either the normal path or the caught exception, but
                // onFailure hides it separately.
                if (withProgress) {
                    hideProgress();
                }
            }
        });
    }

    public int getTrips() {
        return trips;
    }


    private void registerNotificationReceiver() {
        // Only the two custom actions Cancel and Reload are listened for. Both read
        // NotificationID, NotificationExtID and NotificationMessage extras, with -1 used for any
        // missing id.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Cancel");
        intentFilter.addAction("Reload");

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                NotificationUtils notificationUtils = NotificationUtils.getInstance();
                int id = intent.getIntExtra("NotificationID", -1);

                switch (action) {
                    case "Cancel":
                        notificationUtils.cancel(id);
                        // The cancelled notification is replaced under the same id by a new one
                        // showing the message. The download of the issue with the given external
                        // id is then cancelled.
                        notificationUtils.createNotification(intent.getStringExtra("NotificationMessage"), id, 0, null, -1, -1);

                        DownloadManager.cancelIssue(intent.getIntExtra("NotificationExtID", -1));

                        break;
                    case "Reload":
                        notificationUtils.cancel(id);

                        // Reload removes the notification and queues a full download of the same
                        // issue again under the same message.
                        DownloadManager.enqueueFullIssueDownload(intent.getIntExtra("NotificationExtID", -1), intent.getStringExtra("NotificationMessage"));
                        break;
                }
            }
        };

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only broadcasts sent
        // within this app reach the receiver.
        ContextCompat.registerReceiver(this, notificationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterNotificationReceiver() {
        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);

            // Clearing the field turns a second call into a no-op.
            notificationReceiver = null;
        }
    }

    /*
    Billing
     */

    public String formatPhone(String text) {
        // Strips ApiSettings.prefix by its length, so substring throws if the text is shorter than
        // the prefix; the remainder is then left-padded with leadingZeros up to that string's
        // length. With a 2-character prefix and four zeros, 34612 gives 612, and 0000612 cut from
        // index min(3,4)=3 gives 0612. A 6-digit remainder is cut at index 4 and keeps all its
        // digits.
        String strWithoutPrefix = text.substring(ApiSettings.prefix.length());

        // left-pads short numbers with the leading zeros
        return (ApiSettings.leadingZeros + strWithoutPrefix).substring(Math.min(strWithoutPrefix.length(), ApiSettings.leadingZeros.length()));
    }

    @Override
    public boolean isPremiumPurchased() {
        // Any purchase at all counts as premium, whatever its SKU.
        return purchases != null && purchases.size() > 0;
    }

    @Override
    public boolean isGoldYearlySubscribed() {

        if (purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                // Each subscription check compares only the first SKU of every purchase with a
                // fixed product id. The yearly, monthly and free-trial checks differ only in that
                // id.
                if (purchase.getSkus().get(0).equals("subscription_yearly")) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isGoldMonthlyFree3DaysSubscribed() {

        if (purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase.getSkus().get(0).equals("subscription_monthly_free_3_days")) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public boolean isGoldMonthlySubscribed() {

        if (purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase.getSkus().get(0).equals("subscription_monthly")) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Callback for Google Play billing service state changes.
     */
    @Override
    public void onBillingClientSetupFinished() {

    }

    /**
     * Callback for when the list of purchases is updated.
     *
     * @param purchases Current list of purchases.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // The list is stored first so the isGold checks and any later acquire fragment see it. A
        // non-empty list sends each auto-renewing purchase to the server with its first SKU and
        // the Base64 of its original JSON, and purchases that do not auto-renew are skipped. A
        // null or empty list is reported as an unsubscribe.
        this.purchases = purchases;
        if (purchases != null && purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    if (purchase.isAutoRenewing()) {
                        boolean withProgress = false;
                        // If the subscription dialog is open it is closed, and the profile refresh
                        // after the server call then shows progress instead.
                        if (isAcquireFragmentShown()) {
                            acquireFragment.dismiss();
                            withProgress = true;
                        }

                        final boolean finalWithProgress = withProgress;
                        FensazoApi.getApi().subscribe(FensazoTokenObject.getCurToken(), purchase.getSkus().get(0), new String(Base64.encode(purchase.getOriginalJson().getBytes(), Base64.DEFAULT)))
                                .enqueue(new Callback() {
                                    @Override
                                    public void onResponse(Call call, Response response) {
                                        updateProfile(finalWithProgress);
                                    }

                                    @Override
                                    public void onFailure(Call call, Throwable t) {
                                        Log.d("MainActivity", "Error: " + t.getMessage());
                                    }
                                });
                    }
                }
        } else {
            // here when unsubscribing
            boolean withProgress = false;
            if (isAcquireFragmentShown()) {
                acquireFragment.dismiss();
                withProgress = true;
            }

            final boolean finalWithProgress = withProgress;
            // The provider value google is sent with the current token. Once the server answers,
            // updateProfile refreshes the cached status; a failure is only logged.
            FensazoApi.getApi().unsubscribe(FensazoTokenObject.getCurToken(), "google")
                    .enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            updateProfile(finalWithProgress);
                        }

                        @Override
                        public void onFailure(Call call, Throwable t) {
                            Log.d("MainActivity", "Error: " + t.getMessage());
                        }
                    });
        }
    }

    /**
     * Called when consumption of an item was finished.
     */
    @Override
    public void onConsumeFinished(String purchaseToken, int billingResponseCode) {

    }


    /**
     * @return the billing manager of this activity.
     */
    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the dialog opens, so each request shows the subscribe dialog
        // once.
        if (BaseFensazoApp.showSubscriptionDialog) {
            BaseFensazoApp.showSubscriptionDialog = false;

            SubscribeButtonLayout.openArticleSubscribeDialog(this);
        }

        // 0: the billing client is connected
        if (billingManager != null && billingManager.getBillingClientResponseCode() == 0) {
            // Purchases are queried again on every resume, but only when the manager exists and
            // billing is connected.
            billingManager.queryPurchases();
        }
    }

}
