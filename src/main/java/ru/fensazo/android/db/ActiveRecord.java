/*
 * Static shortcut to the shared DatabaseHelper held by DatabaseManager.
 */
package ru.fensazo.android.db;

public class ActiveRecord {

    public static DatabaseHelper getDb() {
        return DatabaseManager.getInstance().getHelper();
    }
}
