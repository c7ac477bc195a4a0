/*
 * An ORMLite SQLite helper for the "cached.db" file, which holds category objects and play-list
 * last positions. onCreate creates both tables. onUpgrade drops and recreates both, so any version
 * change discards all stored rows. Each DAO is created on its first request and cached in a field.
 * close clears both fields, so the next request builds a fresh DAO.
 */
package ru.fensazo.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.mediaplayer.PlayListItemLastPosition;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this number runs onUpgrade on an existing database, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 16;

    public static final String DATABASE_NAME = "cached.db";

    /**
     * Raw Dao fields cached by the typed getters. They are null until first use and again after
     * close.
     */
    public Dao categoryDao = null;
    public Dao playListItemDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void close() {
        super.close();
        categoryDao = null;
        playListItemDao = null;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, CategoryObject.class);
            TableUtils.createTable(connectionSource, PlayListItemLastPosition.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // Rethrown unchecked because onCreate cannot declare SQLException, so opening the
            // database fails instead of continuing without tables.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // Passing true ignores errors such as the table not existing, so the upgrade still
            // recreates it.
            TableUtils.dropTable(connectionSource, CategoryObject.class, true);
            TableUtils.createTable(connectionSource, CategoryObject.class);

            TableUtils.dropTable(connectionSource, PlayListItemLastPosition.class, true);
            TableUtils.createTable(connectionSource, PlayListItemLastPosition.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    public Dao<CategoryObject, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(CategoryObject.class);

        }
        return categoryDao;
    }

    public Dao<PlayListItemLastPosition, Integer> getPlayListItemLastPosition() throws SQLException {
        if (playListItemDao == null) {
            playListItemDao = getDao(PlayListItemLastPosition.class);
        }
        return playListItemDao;
    }

    /**
     * Removes every category row but leaves the play-list position table untouched.
     */
    public void emptyTable() throws SQLException {
        TableUtils.clearTable(this.getConnectionSource(), CategoryObject.class);
    }

}
