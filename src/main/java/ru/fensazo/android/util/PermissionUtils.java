package ru.fensazo.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * Request code to match in the activity's onRequestPermissionsResult.
     */
    final public static int REQUEST_ACCOUNTS = 111;
    public static String[] accountsPermissions = {
        Manifest.permission.GET_ACCOUNTS
    };

    /**
     * Checks only whether the manifest declares the permission, not whether it is granted. Returns
     * false when nothing is declared or the package lookup fails.
     */
    public static boolean hasPermissionInManifest(Context context, String permissionName) {
        final String packageName = context.getPackageName();
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            final String[] declaredPermissions = packageInfo.requestedPermissions;
            if (declaredPermissions != null && declaredPermissions.length > 0) {
                for (String p : declaredPermissions) {
                    if (p.equals(permissionName)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Checks if the app has permission to read the device accounts.
     * If the app does not have it, the user will be prompted to grant it;
     * otherwise the callback is notified.
     */
    public static void verifyAccountsPermissions(Activity activity, PermissionCallback callback) {
        // Check if we have the accounts permission
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);

        // When the permission is not granted, the callback is not called here. The answer arrives
        // in the activity's onRequestPermissionsResult with REQUEST_ACCOUNTS.
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                activity,
                accountsPermissions,
                REQUEST_ACCOUNTS
            );
        } else {
            callback.onSuccess();
        }
    }
}
