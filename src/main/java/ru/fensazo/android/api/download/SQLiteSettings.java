/*
 * Creates a per-user settings file holding one table of text keys and text values.
 */
package ru.fensazo.android.api.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.fensazo.android.db.persistence.AbsSQLiteHelper;

/**
 * Database of SharedPreferencesAPI: one key/value table "preferences".
 */
public class SQLiteSettings extends AbsSQLiteHelper {

    /**
     * For userId 42 the file is "settings_42.db", schema version 1.
     */
    public SQLiteSettings(Context context, long userId) {
        super(context, "settings_" + userId + ".db", 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is UNIQUE, so each key has at most one row.
        db.execSQL("CREATE TABLE preferences (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
