/*
 * A thin wrapper over an open SQLiteDatabase that offers shorthand query, insert, update and
 * delete calls. Each call passes null for the query arguments it does not use. The primary-key
 * helpers assume a column named "_id" and bind ids as string arguments. The helper that opened the
 * database is kept alongside it.
 */
package ru.fensazo.android.db.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SQLiteDb {
	public SQLiteDatabase db;
	public final AbsSQLiteHelper helper;

	public SQLiteDb(SQLiteDatabase db, AbsSQLiteHelper helper) {
		this.db = db;
		this.helper = helper;
	}

	public void exec(String sql) {
		db.execSQL(sql);
	}

	public Cursor query(String table) {
		// All-null arguments select every column and every row, with no grouping or ordering.
		return db.query(table, null, null, null, null, null, null);
	}

	public Cursor queryWhere(String table, String where, String[] args) {
		return db.query(table, null, where, args, null, null, null);
	}

	public Cursor queryCols(String table, String... cols) {
		return db.query(table, cols, null, null, null, null, null);
	}

	public Cursor queryColsWhere(String table, String[] cols, String where, String[] args) {
		return db.query(table, cols, where, args, null, null, null);
	}

	public Cursor queryOrder(String table, String order) {
		return db.query(table, null, null, null, null, null, order);
	}

	public Cursor queryOrderWhere(String table, String order, String where, String[] args) {
		return db.query(table, null, where, args, null, null, order);
	}

	public Cursor queryByPk(String table, long id) {
		// The id is bound through a "?" placeholder rather than concatenated into the SQL.
		return db.query(table, null, "_id = ?", new String[]{Long.toString(id)}, null, null, null);
	}

	/**
	 * Selects only _id, so a non-empty cursor shows that the row exists without reading its other
	 * columns.
	 */
	public Cursor queryPkByPk(String table, long id) {
		return db.query(table, new String[]{"_id"}, "_id = ?", new String[]{Long.toString(id)}, null, null, null);
	}

	public Cursor pkQueryOrder(String table, String where, String[] args, String order) {
		return db.query(table, new String[]{"_id"}, where, args, null, null, order);
	}

	public Cursor queryPkWhere(String table, String where, String[] args) {
		return db.query(table, new String[]{"_id"}, where, args, null, null, null);
	}

	public long insert(String table, ContentValues values) {
		// CONFLICT_REPLACE deletes any row that conflicts on a unique key and then inserts the new
		// one. It returns the new row id, or -1 on error.
		return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public long insertThrows(String table, ContentValues values) {
		// Unlike insert, a constraint conflict here throws SQLException instead of replacing the
		// row.
		return db.insertOrThrow(table, null, values);
	}

	public int update(String table, long rowId, ContentValues values) {
		// Returns the number of rows changed, which is 0 when no row has that _id.
		return db.update(table, values, "_id = ?", new String[]{String.valueOf(rowId)});
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return db.update(table, values, where, args);
	}

	public int delete(String table, String where, String[] args) {
		// A null where clause deletes every row in the table. The return value is the number of
		// rows removed.
		return db.delete(table, where, args);
	}
}
