/*
 * Sets up process-wide services when the app starts and keeps them in static fields that the rest
 * of the app shares. attachBaseContext installs MultiDex first. onCreate then installs a crash
 * handler that reports to Firebase Crashlytics, stores the application context and creates the
 * analytics strategy. It then runs the overridable initApplication hook, registers the network
 * listener, initializes Fresco, the database and Facebook app events, and seeds the stored app id
 * and public key preferences.
 */
package ru.fensazo.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.multidex.MultiDex;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.db.DatabaseManager;
import ru.fensazo.android.util.RemoveService;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;
import ru.fensazo.android.util.analytics.AnalyticsStrategyLatam;
import ru.fensazo.android.util.network.NetworkStateListener;
import ru.fensazo.android.util.settings.ApiSettings;

public class BaseFensazoApp extends Application {
    /**
     * Shared formatters in the device's default locale: DATE_UI uses day, full month name and year
     * for display, and DATE_BACK uses the year-month-day form.
     */
    public static final DateFormat DATE_UI = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    public static final DateFormat DATE_BACK = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Assigned in onCreate and returned by getAppContext, so it is null until the application has
     * been created.
     */
    public static Context mContext;
    /**
     * Built lazily by getAnalyticsStrategy; resetGA nulls it so the next call builds a fresh
     * instance.
     */
    protected static AnalyticsStrategy analyticsStrategy;

    public static boolean showSubscriptionDialog;

    /**
     * Chains to whichever handler was the default when it was constructed; onCreate builds it
     * before replacing the default, so the previous handler still runs.
     */
    public class TryMe implements Thread.UncaughtExceptionHandler {

        public Thread.UncaughtExceptionHandler defaultUEH;

        public TryMe() {
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            if (defaultUEH != null) {
                defaultUEH.uncaughtException(t, e);
            }

            // Looking up the user id may fail; the failure is ignored so the exception is still
            // recorded below.
            try {
                FirebaseCrashlytics.getInstance().setUserId(FensazoTokenObject.getCurUserId());
            } catch (Exception ignored) {

            }
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    static {
        try {
            // If the native library is missing, the link error is swallowed so class
            // initialization does not fail.
            System.loadLibrary("webp");
        } catch (UnsatisfiedLinkError e) {

        }
    }

    public static AnalyticsStrategy getAnalyticsStrategy() {
        if (analyticsStrategy == null) {
            analyticsStrategy = new AnalyticsStrategyLatam();
        }
        return analyticsStrategy;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so classes in secondary dex files can be loaded during the rest of
        // startup.
        MultiDex.install(this);
    }

    /**
     * Subclasses may replace this setup; FensazoApp does.
     */
    public void initApplication(Context context) {
        startService(new Intent(this, RemoveService.class));
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {
            NetworkInfo mobNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNewInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        // Both flags start false before onCreate registers NetworkStateListener, which runs right
        // after this hook.
        NetworkStateListener.isWifi = false;
        NetworkStateListener.lastConnected = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first so a crash in any later step of onCreate is still reported.
        Thread.setDefaultUncaughtExceptionHandler(new TryMe());

        mContext = getApplicationContext();
        analyticsStrategy = new AnalyticsStrategyLatam();

        // A subclass may replace this hook, and FensazoApp makes it empty, so the RemoveService
        // start and the flag resets are not guaranteed.
        initApplication(mContext);
        NetworkStateListener.register(mContext);
        Fresco.initialize(this);

        // Init database
        DatabaseManager.getInstance().init(mContext);

        AppEventsLogger.activateApp(this);

        // One-time migration: the first launch without the flag removes the stored app id and sets
        // the flag, so the check below re-seeds the id from ApiSettings.
        if (!SharedPreferencesAPI.getBoolean("PATCH_CHANGE_APP_ID_TO_RYLATAM")) {
            SharedPreferencesAPI.remove("ORIGINAL_API_APP_ID");
            SharedPreferencesAPI.saveBoolean("PATCH_CHANGE_APP_ID_TO_RYLATAM", true);
        }

        // -1 is the "not stored" default; parseInt throws NumberFormatException if APP_CONTENT_ID
        // is not a decimal integer.
        if (SharedPreferencesAPI.getInt("ORIGINAL_API_APP_ID", -1) == -1) {
            SharedPreferencesAPI.saveInt("ORIGINAL_API_APP_ID", Integer.parseInt(ApiSettings.APP_CONTENT_ID));
        }

        // Seeds the key when nothing is stored or the stored value is empty, but never overwrites
        // a non-empty one.
        if (SharedPreferencesAPI.getString("ORIGINAL_PUBLIC_KEY") == null || SharedPreferencesAPI.getString("ORIGINAL_PUBLIC_KEY").equals("")) {
            SharedPreferencesAPI.saveString("ORIGINAL_PUBLIC_KEY", ApiSettings.APP_CONTENT_KEY);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Release database manager
        DatabaseManager.getInstance().release();
    }


    public static Context getAppContext() {
        return mContext;
    }

    public static void resetGA() {
        analyticsStrategy = null;
    }
}
