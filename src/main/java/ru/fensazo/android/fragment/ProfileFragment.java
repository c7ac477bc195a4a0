/*
 * Drives the profile screen, which shows the app version, the subscription status, the number of
 * followed categories and two switches stored as push_notifications and load_on_wifi_only.
 * onViewCreated fills these from the shared profile and from preferences, then refreshes the push
 * state and the category count from the server. Switch taps only flip the switches.
 * updatePushSettings saves both switches and sends the push choice; it runs on onStop and on back
 * press, and after a back press it also leaves the screen once the server answers. Category
 * editing opens a dialog on tablets or a full fragment on phones, and both report the new count
 * through onCountChanged.
 */
package ru.fensazo.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.OnClick;

import java.io.IOException;
import java.text.NumberFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.PushResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;

public final class ProfileFragment extends BaseFragment implements ProfileCategoriesDialogFragment.Callback, BackPressHandler {

    /**
     * Appended to the version name together with the version code, so "1.4" and code 27 give "1.4
     * (27)".
     */
    public static final String FORMAT = " (%s)";

    @BindView(R.id.version)
    TextView versionApp;

    @BindView(R.id.only_wifi_switch)
    SwitchCompat wifiSwitch;

    @BindView(R.id.push_notifications_switch)
    SwitchCompat pushNotifSwitch;

    @BindView(R.id.profile_interesting_count)
    TextView interestingCatsView;

    @BindView(R.id.profile_subscription_status)
    TextView subscriptionStatus;

    @BindView(R.id.profile_cancel)
    ImageButton burger;

    @BindView(R.id.scroll_view)
    View scrollView;

    /**
     * Set while a push-settings request is running; updatePushSettings and onBackPressed both
     * check it, so only one request is sent at a time.
     */
    public boolean requestInProgress;

    public boolean photoPending = false;

    public String pendingPath = "";

    public Dialog pendingDialog;

    protected int loginScreenNameId = R.string.analytic_screen_profilescreen;

    /**
     * The switch is the row's second child, so tapping anywhere on the row toggles it, and only
     * the push row reports analytics. Nothing is saved here; the new states are sent later by
     * updatePushSettings.
     */
    @OnClick({R.id.profile_push_notifications, R.id.profile_only_wifi})
    public void toggleSwitch(ViewGroup view) {
        ((SwitchCompat) view.getChildAt(1)).toggle();
        if (view.getId() == R.id.profile_push_notifications) {
            if (((SwitchCompat) view.getChildAt(1)).isChecked()) {
                getAnalyticsStrategy().enablePush();
            } else {
                getAnalyticsStrategy().disablePush();
            }
        }

    }


    @OnClick(R.id.profile_cancel)
    public void back() {
        // The cast requires the host activity to be MainActivity.
        MainActivity ma = (MainActivity) getActivity();
        ma.toggleDrawer();
    }


    @OnClick(R.id.categories_layout)
    public void categoriesClick() {
        // On tablets the dialog gets this fragment as its target and uses it as its Callback; on
        // phones the CategoriesFragment receives onCountChanged directly. Either way, the count
        // label is updated through onCountChanged.
        if (AndroidUtils.isTablet()) {
            ProfileCategoriesDialogFragment fragment = new ProfileCategoriesDialogFragment();
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), ProfileCategoriesDialogFragment.TAG);
        } else {
            CategoriesFragment fragment = new CategoriesFragment();
            fragment.setFromProfile(true, this::onCountChanged);
            AndroidUtils.addFragment(getActivity(), fragment);
        }
    }


    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_profile;
    }


    public void updatePushSettings(final boolean stayOnScreen) {
        // Drops the call while a request is running, so onStop and a back press cannot send two
        // updates at once.
        if (requestInProgress) {
            return;
        }

        requestInProgress = true;

        // Without a token no request is sent: the flag set just above is cleared, any progress
        // shown by onBackPressed is hidden, and the screen stays open.
        if (null == FensazoTokenObject.getInstance()) {
            requestInProgress = false;
            hideProgress();
            return;
        }

        // Preferences are written before the request, so the local choice is kept even if the
        // server call fails.
        SharedPreferencesAPI.saveBoolean("push_notifications", pushNotifSwitch.isChecked());
        SharedPreferencesAPI.saveBoolean("load_on_wifi_only", wifiSwitch.isChecked());

        // The sent value is the inverse of the switch: checked sends 0 and unchecked sends 1,
        // which matches how response.disable is read in onViewCreated.
        FensazoApi.getApi().disablePushes(AndroidUtils.getDeviceId(),
                (pushNotifSwitch.isChecked()) ? 0 : 1, FensazoTokenObject.getCurToken()).enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call call, Response response) {
                hideProgress();
                requestInProgress = false;
                // Only the back-press path passes false and leaves the screen; if the pop throws,
                // the error is only logged.
                if (!stayOnScreen) {
                    try {
                        getFragmentManager().popBackStackImmediate();
                    } catch (Exception e) {
                        Log.d("Error", e.getMessage() == null ? "no message" : e.getMessage());
                    }

                }
            }


            @Override
            public void onFailure(Call call, Throwable t) {
                // On failure the screen stays open, and the flag is cleared so a later back press
                // can retry.
                hideProgress();
                requestInProgress = false;
            }
        });
    }


    public static final int CAMERA_PERMISSION = 15;

    public static final int GALLERY_PERMISSION = 14;

    @Override
    public void onCountChanged(int count) {
        // Formats the count with the default locale's integer grouping, so 1234 may show as
        // "1,234".
        interestingCatsView.setText(NumberFormat.getIntegerInstance().format(count));
    }


    public final void showMessage(final int resultCode, final String msg) {
        // resultCode 1006 selects the already_bound string; any other code, including 0, shows msg
        // as given.
        int resID = 0;
        switch (resultCode) {
            case 1006:
                resID = R.string.already_bound;
                break;
        }
        if (0 == resID) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), resID, Toast.LENGTH_SHORT).show();
        }
    }


    public final void pickImageFromGallery(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // resolveActivity returns null when no app handles the pick intent, and that case is
        // reported instead of starting the intent.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            showMessage(0, "Cannot find Gallery application.");
        }
    }


    public final void launchCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            showMessage(0, "Cannot find Camera application.");
            return;
        }
        try {
            // The camera writes its photo to a newly created file, and that file's path is saved
            // under current_file before the camera starts.
            Uri uri = Uri.fromFile(AndroidUtils.createImageFile());
            SharedPreferencesAPI.saveString("current_file", uri.getPath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, requestCode);
        } catch (IOException e) {
            e.printStackTrace();
            showMessage(0, "Cannot create file for taking picture.");
        }
    }


    @Override
    public boolean onBackPressed() {
        // Returns false while a save is running. Otherwise it returns true after starting a save
        // with stayOnScreen false, which pops the screen when the server responds.
        if (requestInProgress) {
            return false;
        }

        showProgress();

        updatePushSettings(false);

        return true;
    }


    @Override
    public void onDestroy() {
        requestInProgress = false;
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION:
                // The action starts only if every permission was granted, and pendingDialog must
                // be set by then because it is dismissed here.
                if (allGranted(grantResults)) {
                    launchCamera(CAMERA_PERMISSION);
                    pendingDialog.dismiss();
                }
                break;
            case GALLERY_PERMISSION:
                if (allGranted(grantResults)) {
                    pickImageFromGallery(GALLERY_PERMISSION);
                    pendingDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }


    private static boolean allGranted(int[] grantResults) {
        // An empty result array counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        // Saves the settings whenever the screen stops, without leaving it; if a back-press save
        // is still running, this call is dropped.
        updatePushSettings(true);
        super.onStop();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The progress is hidden only by the categories request below, whether it succeeds,
        // returns no items or fails.
        showProgress();

        interestingCatsView.setText("");


        burger.setColorFilter(getResources().getColor(R.color.white));

        BaseFensazoApp.getAnalyticsStrategy().sendScreen(loginScreenNameId);

        PackageInfo pInfo;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            versionApp.setText(version + String.format(FORMAT, verCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        FensazoProfileObject profile = FensazoProfileObject.getInstance();
        // Shows the cached count at once; the getCategories request below overwrites it.
        if (profile.categories != null) {
            interestingCatsView.setText(NumberFormat.getIntegerInstance().format(profile.categories.size()));
        }
        // Each known status picks its own string, and any unknown value shows the same inactive
        // text as USER_STATUS_INACTIVE.
        switch (FensazoProfileObject.getStatus()) {
            case FensazoTokenObject.USER_STATUS_TRY_AND_BUY:
                subscriptionStatus.setText(getContext().getString(R.string.try_and_buy_subscription));
                break;
            case FensazoTokenObject.USER_STATUS_ACTIVE:
                subscriptionStatus.setText(getContext().getString(R.string.basic_subscription));
                break;
            case FensazoTokenObject.USER_STATUS_PREMIUM:
                subscriptionStatus.setText(getContext().getString(R.string.premium_subscription));
                break;
            case FensazoTokenObject.USER_STATUS_SUSPENDED:
                subscriptionStatus.setText(getContext().getString(R.string.susended_subscription));
                break;
            case FensazoTokenObject.USER_STATUS_INACTIVE:
                subscriptionStatus.setText(getContext().getString(R.string.inactiva_subscription));
                break;
            default:
                subscriptionStatus.setText(getContext().getString(R.string.inactiva_subscription));
                break;
        }

        // Local preferences set the switches first; if the request below succeeds, the server's
        // push state then replaces the push switch.
        pushNotifSwitch.setChecked(SharedPreferencesAPI.getBoolean("push_notifications"));
        wifiSwitch.setChecked(SharedPreferencesAPI.getBoolean("load_on_wifi_only"));


        enqueue(FensazoApi.getApi().isPushEnabled(AndroidUtils.getDeviceId(), FensazoTokenObject.getCurToken()), new FragmentResponseCallback<PushResponse>(this) {
            @Override
            public void onSuccess(PushResponse response) {
                pushNotifSwitch.setChecked(response.disable == 0);
            }
        });


        enqueue(FensazoApi.getApi().getCategories(FensazoTokenObject.getInstance().getToken()), new FragmentResponseCallback<InterestingCategoriesResponse>(this) {
            @Override
            public void onSuccess(InterestingCategoriesResponse response) {
                InterestingCategoriesResponse.save(response);
                if (response.getItems() == null) {
                    hideProgress();
                    return;
                }
                onCountChanged(response.getItems().size());
                hideProgress();
            }


            @Override
            public void onError(int errorCode, @Nullable String errorMsg) {
                hideProgress();
            }
        });
    }


}
