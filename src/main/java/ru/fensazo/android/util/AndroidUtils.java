/*
 * Collects static helpers used across the app: fragment navigation in the activity's
 * fragments_layout container, file and image storage, unit conversion, date formatting, keyboard
 * and dialog handling, hashing and logout. Many helpers that need a Context take it from
 * BaseFensazoApp.getAppContext() rather than from a parameter. Every openFragment overload ends in
 * the five-argument version, which consults checkDoubleOpening and the shared static lastCheck
 * flag before replacing the container's content. The date helpers use the default locale and time
 * zone, and isToday and formatDateTime rest on hasSameDate's yyyyMMdd comparison. logout clears
 * stored session state in a fixed order and then hands control to LoginActivity.
 */
package ru.fensazo.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.accountkit.AccountKit;
import com.facebook.login.LoginManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.MsisdnApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.fcm.FCMAPI;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MsisdnObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.ArticlesFragment;

//Helper class with basic utility methods for android
public class AndroidUtils {

    /**
     * Shared across openFragment calls: set true after opening any fragment that is not an
     * ArticlesFragment and false after an ArticlesFragment, and it must be true before a duplicate
     * open is refused.
     */
    public static boolean lastCheck = false;
    /**
     * Lookup table for toHexString, where index 0 to 15 maps to the lowercase hex digit for that
     * nibble.
     */
    public final static char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Pushes fragment on top of whatever is in fragments_layout rather than replacing it, and
     * records the transaction on the back stack under the name "", so back removes it again. Does
     * nothing for a null activity or fragment.
     */
    @SuppressLint("CommitTransaction")
    public static void addFragment(FragmentActivity context, Fragment fragment) {
        if (context == null)
            return;
        if (fragment == null)
            return;
        // With a null tag checkDoubleOpening returns false, so the add proceeds whatever fragment
        // is on top.
        if (checkDoubleOpening(context, fragment, null))
            return;
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragments_layout, fragment);
        ft.addToBackStack("");
        // A commit failure is logged and swallowed, and the caller gets no signal that the
        // fragment was not added.
        try {
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", e.getMessage()!= null ? e.getMessage() : "no message");
        }

    }
    /**
     * Encodes each byte as two lowercase hex characters, high nibble first, so the result is twice
     * the input length; for example the bytes 0x0A and 0xFF give "0aff".
     */
    public static String toHexString(byte[] b) {
        char[] value = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff stops a negative byte from sign-extending before the shift;
            // without it, (byte) 0xFF >>> 4 would index far past the 16-entry table.
            value[2 * i] = hexDigits[(b[i] & 0xff) >>> 4];
            value[2 * i + 1] = hexDigits[b[i] & 0x0f];
        }
        return new String(value);
    }

    /**
     * Reports a duplicate only when the last fragment in the manager's list has the same class as
     * fragment and a non-empty tag equal to tag, so a null or empty tag always gives false. Any
     * exception while checking, such as from an empty list or a null fragment, also gives false.
     */
    @SuppressLint("RestrictedApi")
    public static boolean checkDoubleOpening(FragmentActivity context, Fragment fragment, String tag) {
        if (context == null)
            return false;
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        if (fragmentManager ==null)
            return false;
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null)
            return false;
        try {
            Fragment activeFragment = fragments.get(fragments.size() - 1);
            if (activeFragment == null)
                return false;
            if (activeFragment.getClass().getName().equals(fragment.getClass().getName())
                    && activeFragment.getTag() != null
                    && !activeFragment.getTag().equals("")
                    && tag!= null
                    && !tag.equals("")
                    && activeFragment.getTag().equals(tag))
                return true;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks, and try-with-resources closes the stream.
     * Returns null if the file cannot be opened or read, so callers must check for null.
     */
    public static byte[] convertFileToByteArray(File file) {
        byte[] byteArray = null;
        System.gc();
        try (InputStream inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 8192;
            byte[] buffer= new byte[bufferSize];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            byteArray = byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Creates a new empty file in the public Pictures/fensazo directory. Its name is typeFile, then
     * yyyyMMdd_HHmmss, then "_", a random part added by createTempFile, and the extension. Throws
     * IOException if the file cannot be created.
     */
    public static File createFile(String typeFile, String extension) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = typeFile + timeStamp + "_";
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/fensazo/";
        File storageDir = new File(path);

        // mkdirs creates the fensazo folder and any missing parents, and createTempFile below
        // needs that directory to exist.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
            storageDir.createNewFile();
        }
        // createTempFile picks a name that is not already taken, so two calls within the same
        // second still get distinct files.
        return File.createTempFile(
                imageFileName,  /* prefix */
                extension,         /* suffix */
                storageDir      /* directory */
        );
    }

    public static File createImageFile() throws IOException {
        return  createFile("JPEG_", ".jpg");
    }

    /**
     * Scale factor is the logical display density, e.g. 2.0 on an xhdpi screen. Falls back to
     * 1 when there is no app context.
     */
    public static float getDensity() {
        Context ctx = BaseFensazoApp.getAppContext();
        if (ctx == null)
            return 1;
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Deletes the children before the directory itself, because File.delete does not remove a
     * non-empty directory. An exception is logged and ends only the call it occurs in; if
     * listFiles returns null for an unreadable directory, that directory's call stops before its
     * own delete.
     */
    public static void deleteRecursive(File fileOrDirectory){
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        } catch (Exception e) {
            Log.d("Error", e.getMessage()!= null ? e.getMessage() : "no message");
        }
    }

    /**
     * Asks MsisdnApi for the subscriber number asynchronously and returns at once. On a response
     * with a non-empty msisdn, it stores the number under "msisdn" with the first two characters
     * dropped, so a 12-character value is stored as its last 10 characters. Failures are only
     * logged.
     */
    public static void detectMsisdn() {
        try {
            MsisdnApi.getApi().getMSISDN().enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    try {
                        Log.d("DEBUG", t.getMessage());
                    } catch (Exception e) {
                        Log.d("Error", e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.body() != null && ((MsisdnObject)response.body()).msisdn != null && !((MsisdnObject)response.body()).msisdn.equals("")) {
                        SharedPreferencesAPI.saveString("msisdn", ((MsisdnObject)response.body()).msisdn.substring(2));
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Converts density-independent pixels to pixels and rounds to the nearest whole pixel; for
     * example 24 dp gives 48 at density 2.0 and 36 at density 1.5.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * getDensity());
    }

    /**
     * The float variant keeps the fraction: 10 dp at density 1.25 gives 12.5.
     */
    public static float dpToPx(float dp) {
        return dp * getDensity();
    }

    /**
     * Hides the dialog rather than dismissing it; v is not used.
     */
    public static void hideDialog(final AlertDialog dialog, View v) {
        dialog.hide();
    }


    /**
     * Null-tolerant string equality in which null and "" count as equal: eq(null, "") is true,
     * eq(null, "a") is false, and eq("a", "a") falls through to equals.
     */
    public static boolean eq(String a, String b) {
        if (a == b)
            return true;

        boolean aEmpty = TextUtils.isEmpty(a);
        boolean bEmpty = TextUtils.isEmpty(b);
        if (aEmpty && bEmpty)
            return true;

        // If only one side is empty the strings are unequal; past this check both are non-empty,
        // so a.equals cannot hit null.
        if (aEmpty != bEmpty)
            return false;

        return a.equals(b);
    }
    public static void onLogin() {
    }

    /**
     * Asks the input method to show the keyboard for editText with SHOW_IMPLICIT, and needs the
     * app context to be set; showKeyboard wraps it in a delay.
     */
    public static void showSoftKeyboardFor(EditText editText) {
        InputMethodManager  imm  = (InputMethodManager) BaseFensazoApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Formats a millisecond timestamp as the month name and a two-digit day in the default locale
     * and time zone, such as "March 05" in an English locale.
     */
    public static String formatDate(long date) {
        final String DATE_FORMAT_NOW = "MMMM dd";
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Shows only the time for a timestamp from the current calendar day, and only the month and
     * day otherwise; a time today reads "14:30", while one from last week reads as month and day.
     */
    public static String formatDateTime(long date) {
        if (isToday(date)){
            return formatTime(date);
        }
        return formatDate(date);
    }

    public static String formatTime(long date) {
        final String DATE_FORMAT_NOW = "HH:mm";
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker, so 14:30 becomes "2:30 PM" in an English locale.
     */
    public static String formatTimeWithMarker(long date) {
        final String DATE_FORMAT_NOW = "h:mm a";
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Returns the toolbar_height dimension in pixels; 60 is used as a pixel fallback only when
     * there is no app context.
     */
    public static int getActionBarHeight() {
        Context ctx = BaseFensazoApp.getAppContext();
        if (ctx == null)
            return 60;
        return  ctx.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }

    /**
     * Only enqueues an asynchronous GET on the client from FensazoApi.getApiLongOk(). Turning the
     * body into a bitmap is left to callback, which also receives any failure.
     */
    public static void getBitmapFromURL( String url, okhttp3.Callback callback) {
        Request request = new Request.Builder().url(url).build();
        FensazoApi.getApiLongOk().newCall(request).enqueue(callback);
    }

    /**
     * Returns the Settings.Secure ANDROID_ID for this device, and requires the app context to be
     * set.
     */
    public static String getDeviceId(){
        Context ctx = BaseFensazoApp.getAppContext();
        return Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Uses the same matching rule as checkDoubleOpening, but returns the fragment already shown
     * instead of a boolean, or null when there is no match.
     */
    @SuppressLint("RestrictedApi")
    public static Fragment getDoubleOpening(FragmentActivity context, Fragment fragment, String tag) {
        if (context == null)
            return null;
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        if (fragmentManager ==null)
            return null;
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null)
            return null;
        try {
            Fragment activeFragment = fragments.get(fragments.size() - 1);
            if (activeFragment == null)
                return null;
            if (activeFragment.getClass().getName().equals(fragment.getClass().getName())
                    && activeFragment.getTag() != null
                    && !activeFragment.getTag().equals("")
                    && tag!= null
                    && !tag.equals("")
                    && activeFragment.getTag().equals(tag))
                return activeFragment;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * The "H" pattern yields the hour 0 to 23 in the default time zone, such as 14 for 2:30 PM;
     * getMinute uses "m" in the same way and gives 0 to 59.
     */
    public static int getHourOfDay(long date){
        Format mHourFormat= new SimpleDateFormat("H", Locale.getDefault());
        return Integer.valueOf(mHourFormat.format(date));
    }
    public static int getMinute(long date){
        Format mMinuteFormat= new SimpleDateFormat("m", Locale.getDefault());
        return Integer.valueOf(mMinuteFormat.format(date));
    }

    /**
     * Dereferences a reference without failing on null; returns null both when reference is null
     * and when its referent has been cleared.
     */
    public static <T> T getRef(Reference<T> reference) {
        if (reference == null)
            return null;
        return reference.get();
    }

    /**
     * Returns the size of the default display in pixels, filled into a new Point; requires the app
     * context to be set.
     */
    public static Point getScreenSize() {
        WindowManager wm = (WindowManager) BaseFensazoApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        //noinspection deprecation
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        //noinspection deprecation
        display.getSize(size);
        return size;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name, and returns 0 if the resource
     * id is not found.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Two timestamps share a date when their yyyyMMdd strings match in the default time zone, so
     * 23:59 and 00:01 of the next day differ even though they are two minutes apart.
     */
    public static boolean hasSameDate(long date1, long date2) {
        final String DATE_FORMAT_NOW = "yyyyMMdd";
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.getDefault());
        return sdf.format(date1).equals(sdf.format(date2));
    }

    /**
     * Hides the keyboard using the window token of the activity's decor view; any exception, such
     * as from a null activity, is printed and ignored.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the HMAC-SHA1 of value under key as 40 lowercase hex characters, from the 20-byte
     * MAC passed through toHexString. Both strings become bytes in the platform default charset.
     */
    public static String hmacSha1(String value, String key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        String type = "HmacSHA1";

        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), type);
        Mac mac = Mac.getInstance(type);
        mac.init(secret);

        byte[] bytes = mac.doFinal(value.getBytes());
        return toHexString(bytes);
    }

    /**
     * isLandTablet and isTablet read boolean resources, so the resource qualifiers of the current
     * configuration decide their value.
     */
    public static boolean isLandTablet(){
        return BaseFensazoApp.getAppContext().getResources().getBoolean(R.bool.isLandTablet);
    }

    public static boolean isTablet(){
        return BaseFensazoApp.getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isToday(long date) {
        return hasSameDate(date, System.currentTimeMillis());
    }

    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Returns true when the on-screen rectangle covers at least percents percent of the view's
     * area. The products use long so large views cannot overflow int. For example, a 100x200 view
     * showing 100x100 at percents 50 compares 1,000,000 with 50 x 20,000 and returns true. A
     * zero-sized view is never visible.
     */
    public static boolean isViewVisible(View view, int percents) {
        final Rect actualPosition = new Rect();
        if (!view.getGlobalVisibleRect(actualPosition)) {
            return false;
        }
        final long visibleSquare = (long) actualPosition.height() * actualPosition.width();
        final long actualSquare = (long) view.getHeight() * view.getWidth();
        return actualSquare > 0 && (visibleSquare * 100) >= (percents * actualSquare);
    }

    /**
     * Ends the session. It deletes downloaded issues and unregisters push messaging, then saves
     * the profile, clears the token and subscription info, and removes the msisdn, API_APP_ID and
     * PUBLIC_KEY preferences. It then resets the API, empties the category table and opens
     * LoginActivity. skipAuth and the user id are read before any of these steps, so they keep the
     * ending session's values.
     */
    public static void logout(Activity activity) {
        boolean authSkipped = FensazoProfileObject.skipAuth;
        long oldUserId = FensazoProfileObject.getInstance().id;
        try {
            DownloadManager.deleteAllIssues(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent while the token it names is still held.
        FCMAPI.unregister();
        try {
            // A NullPointerException from either save is printed, and logout continues.
            FensazoProfileObject.save(true);
            FensazoTokenObject.save(null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        SubscriptionInfoResponse.save(null);
        boolean wasFirst = SharedPreferencesAPI.getBoolean("FIRST_ENTER");
        boolean tutorialShown = SharedPreferencesAPI.getBoolean("tutorialShown");
        SharedPreferencesAPI.remove("msisdn");
        SharedPreferencesAPI.remove("API_APP_ID");
        SharedPreferencesAPI.remove("PUBLIC_KEY");
        FensazoApi.resetApi();
        // FIRST_ENTER and tutorialShown are set to true whatever their earlier values were.
        SharedPreferencesAPI.saveBoolean("FIRST_ENTER", true);
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);
        try {
            CategoryObject.emptyTable();
        } catch (SQLException e) {
            Log.d("CAT", "Error deleting categories data:" + e.getErrorCode());
        }
        // With a null activity the stored state is still cleared, but the screen does not change;
        // the "skipped" extra carries the skipAuth value read at the start.
        if (activity != null) {
            Intent i = new Intent(activity, LoginActivity.class);
            i.putExtra("skipped", authSkipped);
            activity.startActivity(i);
            activity.finish();
        }
        // Stored after the clearing steps, so it survives this logout.
        SharedPreferencesAPI.saveLong("lastLoggedUserId", oldUserId);
        // The LoginManager and AccountKit sessions are signed out last.
        LoginManager.getInstance().logOut();
        AccountKit.logOut();
    }

    /**
     * Moves fragment to the end of the list returned by getFragments, the position that
     * checkDoubleOpening and getDoubleOpening treat as active. A fragment that is not in the list
     * is left alone.
     */
    @SuppressLint("RestrictedApi")
    public static void moveFragment(FragmentActivity context, Fragment fragment) {
        if(context == null)
            return;
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        if(fragmentManager == null)
            return;
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments == null)
            return;
        int index = fragments.indexOf(fragment);
        if(index<0)
            return;
        fragmentManager.getFragments().remove(fragment);
        fragmentManager.getFragments().add(fragment);
    }

    /**
     * Replaces the container with fragment under tag, adds it to the back stack and checks for a
     * duplicate.
     */
    public static boolean openFragment(FragmentActivity context, Fragment fragment, String tag) {
        return openFragment(context, fragment, true, true, tag);
    }

    /**
     * Logs at debug level the Base64 SHA-1 digest of each signing certificate of packageName; a
     * missing package or digest algorithm is logged as an error instead.
     */
    public static void printKeyHash(Activity context, String packageName) {
        PackageInfo packageInfo;
        try {
            //Retrieving package info
            packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String key_hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d( "KeyHash:", key_hash);

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KeyHash:", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("KeyHash:", e.toString());
        }
    }

    /**
     * Rounds to the nearest dp: 3 px at density 2.0 is 1.5, which rounds to 2.
     */
    public static int pxToDp(int px) {
        return Math.round(px / getDensity());
    }

    public static float pxToDp(float px) {
        return px / getDensity();
    }

    /**
     * Throws NullPointerException with message when value is null, and otherwise does nothing.
     */
    public static void require(Object value, String message) {
        if (value == null)
            throw new NullPointerException(message);
    }

    /**
     * Writes the bitmap as JPEG at quality 85 to the app-private file "tempImage", replacing any
     * earlier one, and returns its absolute path. Returns null if opening or closing the file
     * fails.
     */
    public static String saveTempImage(Bitmap bmpImage) {
        String path = null;
        try {
            FileOutputStream fileOutputStream = BaseFensazoApp.getAppContext()
                    .openFileOutput("tempImage", Context.MODE_PRIVATE);
            // Use the compress method on the BitMap object to write image to
            // the OutputStream
            bmpImage.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            fileOutputStream.close();
            path = BaseFensazoApp.getAppContext().getFilesDir().getAbsolutePath() + "/tempImage";
        } catch (IOException e) {
            Log.e("AndroidUtils", ".saveTempImage", e);
        }
        return path;
    }

    /**
     * Makes the status bar translucent so content draws under it. It then sizes statusBar to the
     * status bar height when show is true, or to 0 otherwise, and paints it in statusBarColor.
     */
    public static void setTaskBarColored(Activity activity, View statusBar,int statusBarColor, boolean show) {
        Window window = activity.getWindow();
        // set FLAG_TRANSLUCENT_STATUS flag
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //set height of statusBar view object
        statusBar.getLayoutParams().height = show ? getStatusBarHeight(activity) : 0;
        //set color to  statusBar view object
        statusBar.setBackgroundColor(statusBarColor);
    }

    /**
     * Shows a dialog built from forgot_pass_dialog with title and text filled in, and the layout's
     * ok view hides it. Any exception while building the dialog is printed and ignored.
     */
    public static void showAlertDialog(Context context, String title, String text){
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialog_layout = inflater.inflate(R.layout.forgot_pass_dialog, null);
            TextView alert_text = dialog_layout.findViewById(R.id.alert_text);
            alert_text.setText(text);
            TextView alert_title = dialog_layout.findViewById(R.id.alert_title);
            alert_title.setText(title);
            alert.setView(dialog_layout);
            final AlertDialog alertDialog = alert.show();
            TextView ok_button = dialog_layout.findViewById(R.id.ok);
            ok_button.setOnClickListener(v -> AndroidUtils.hideDialog(alertDialog,v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showKeyboard(EditText editText) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; the keyboard request runs after 100 ms.
        new Handler().postDelayed(() ->  showSoftKeyboardFor(editText), 100);
    }

    /**
     * Starts intent for a result from srcFragment; when no activity can handle it, shows
     * errorTextId as a short toast instead of throwing.
     */
    public static void startActivity4Result(Fragment srcFragment, Intent intent, int requestCode, @StringRes int errorTextId) {
        try {
            srcFragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException exc) {
            Toast.makeText(srcFragment.getActivity(), errorTextId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces any arguments already on fragment with a bundle holding the single string argKey
     * mapped to argValue. It then opens the fragment with the back stack, the duplicate check and
     * no tag.
     */
    public static boolean openFragment(FragmentActivity context, Fragment fragment, String argKey, String argValue) {
        Bundle bundle = new Bundle();
        bundle.putString(argKey, argValue);
        fragment.setArguments(bundle);
        return openFragment(context, fragment);
    }

    public static boolean openFragment(FragmentActivity context, Fragment fragment) {
        return openFragment(context, fragment, true, true, null);
    }

    /**
     * Always adds to the back stack, with no tag; passing false for trackDouble skips the
     * duplicate check.
     */
    public static boolean openFragment(FragmentActivity context, Fragment fragment, boolean trackDouble) {
        return openFragment(context, fragment, true, trackDouble, null);
    }

    /**
     * Replaces the container's content with fragment and uses tag both as the fragment tag and as
     * the back-stack entry name. Returns false for a null activity or fragment, a refused
     * duplicate or a commit that throws, and true otherwise.
     */
    @SuppressLint("CommitTransaction")
    public static boolean openFragment(FragmentActivity context, Fragment fragment, boolean addToBackStack, boolean trackDouble, String tag) {
        if (context == null)
            return false;
        if (fragment == null)
            return false;
        // A duplicate is refused only when the previous open set lastCheck. Reopening a tagged
        // non-Articles fragment with the same tag is refused, but after an ArticlesFragment the
        // same tagged ArticlesFragment goes through again.
        if(trackDouble && checkDoubleOpening(context, fragment, tag) && lastCheck)
            return false;
        // The flag is updated before the commit, so a failed commit still changes it for the next
        // call.
        if(fragment instanceof ArticlesFragment){
            lastCheck = false;
        } else {
            lastCheck = true;
        }

        @SuppressLint("CommitTransaction")
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragments_layout, fragment, tag);
        if(addToBackStack) {
            ft.addToBackStack(tag);
        }
        try {
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", e.getMessage()!= null ? e.getMessage() : "no message");
            return false;
        }
        return true;
    }
}
