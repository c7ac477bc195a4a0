/*
 * Process-wide holder that gets the ORMLite helper from OpenHelperManager once and gives it back
 * on release.
 */
package ru.fensazo.android.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Holds the one ORMLite helper of the application between init and release.
 */
public class DatabaseManager {

    private static final DatabaseManager instance = new DatabaseManager();

    private DatabaseHelper helper;

    public static DatabaseManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Because of the null check, repeated init calls take only one helper, and the single
        // releaseHelper call in release matches it.
        if (helper == null) {
            helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
    }

    public void release() {
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    /**
     * Null before init and again after release.
     */
    public DatabaseHelper getHelper() {
        return helper;
    }
}
