/*
 * A base SQLiteOpenHelper whose getWritableDb hands callers a SQLiteDb wrapper instead of the raw
 * database. Subclasses supply the onCreate and onUpgrade callbacks. The raw getters stay
 * synchronized and are marked deprecated.
 */
package ru.fensazo.android.db.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbsSQLiteHelper extends SQLiteOpenHelper {
	public AbsSQLiteHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Deprecated
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Deprecated
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * Each call builds a new wrapper around the helper's writable database and passes along this
	 * helper.
	 */
	public SQLiteDb getWritableDb() {
		return new SQLiteDb(getWritableDatabase(), this);
	}
}
