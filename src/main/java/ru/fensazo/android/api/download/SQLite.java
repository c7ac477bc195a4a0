/*
 * Opens a SQLite file whose name carries the user id, so each user gets separate files, and
 * creates both tables the first time that file is opened, at schema version 1.
 */
package ru.fensazo.android.api.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.fensazo.android.db.persistence.AbsSQLiteHelper;

/**
 * Per-user database of DownloadManager: opened issues with their table of contents, and articles.
 */
public class SQLite extends AbsSQLiteHelper {

    /**
     * For userId 42 the file is "downloads_42.db"; the last argument is the schema version given
     * to the helper.
     */
    public SQLite(Context context, long userId) {
        super(context, "downloads_" + userId + ".db", 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE pair of external id and user id allows one row per issue and user; the
        // offline column starts at 0.
        db.execSQL("CREATE TABLE " + DownloadManager.ISSUES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DownloadManager.EXT_ID + " INTEGER, " + DownloadManager.USER_ID + " TEXT, "
                + DownloadManager.ISSUE + " TEXT, " + DownloadManager.TOC + " TEXT, offline INTEGER DEFAULT 0, "
                + "UNIQUE (" + DownloadManager.EXT_ID + ", " + DownloadManager.USER_ID + "))");
        db.execSQL("CREATE TABLE " + DownloadManager.ARTICLES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DownloadManager.EXT_ID + " INTEGER, " + DownloadManager.USER_ID + " TEXT, "
                + DownloadManager.ARTICLE + " TEXT, "
                + "UNIQUE (" + DownloadManager.EXT_ID + ", " + DownloadManager.USER_ID + "))");
    }

    /**
     * With the version fixed at 1 nothing reaches this method, and it has no upgrade steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
