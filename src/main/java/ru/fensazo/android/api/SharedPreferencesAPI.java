/*
 * Stores key-value settings as text rows in a "preferences" table of a SQLite database, with typed
 * getters and savers that convert values to and from strings. The database is opened by the static
 * initializer and reopened by getDb whenever dbInitState is not 1. Reads return null, or a
 * type-specific default, when the key is absent or the query throws. Objects are stored as Gson
 * JSON and string sets as one ", "-joined string.
 */
package ru.fensazo.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.api.download.SQLiteSettings;
import ru.fensazo.android.db.persistence.SQLiteDb;

/**
 * Fake SharedPreference class storing values as text records in local SQLite DB
 */
public class SharedPreferencesAPI {

	private static final String PREFERENCES_TABLE = "preferences";

	public static SQLiteDb db;
	public static long dbInitState = 0;

	static {
		openDb();
	}

	public static SQLiteDb getDb() {
		if (dbInitState != 1) {
			openDb();
		}
		return db;
	}

	public static String queryValue(String key) {
		try {
			// Any query failure is printed and turned into null, which callers cannot tell apart
			// from a missing key.
			Cursor c = getDb().queryColsWhere(PREFERENCES_TABLE, new String[]{"value"}, "key = ?", new String[]{key});
			String val = null;
			if (c.moveToFirst()) {
				val = c.getString(0);
			}
			c.close();
			return val;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void putValue(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// Update first, and insert only when no row matched, so writes through here keep one row
		// per key.
		if (getDb().update(PREFERENCES_TABLE, values, "key = ?", new String[]{key}) == 0) {
			getDb().insert(PREFERENCES_TABLE, values);
		}
	}

	public static void clear() {
		getDb().exec("delete from " + PREFERENCES_TABLE);
	}
	public static void openDb() {
		SQLiteSettings settingsDb = new SQLiteSettings(BaseFensazoApp.getAppContext(), 1L);
		db = settingsDb.getWritableDb();
		dbInitState = 1;
	}

	public static boolean exist(String key) {
		String value = queryValue(key);
		// A stored empty string counts as absent.
		return value != null && !value.isEmpty();
	}

	public static boolean getBoolean(String key) {
		String value = queryValue(key);
		if (value != null && !value.isEmpty()) {
			// parseBoolean returns true only for "true" in any case; every other text gives false.
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public static SharedPreferences getDefaultPreferences() {
		// A real Android SharedPreferences file named "default", separate from the SQLite table.
		return BaseFensazoApp.getAppContext().getSharedPreferences("default", Context.MODE_PRIVATE);
	}

	public static int getInt(String key) {
		String value = queryValue(key);
		if (value != null && !value.isEmpty()) {
			// A non-numeric stored value makes parseInt throw NumberFormatException to the caller.
			return Integer.parseInt(value);
		}
		return -1;
	}

	public static int getInt(String key, int defaultValue) {
		String value = queryValue(key);
		if (value != null && !value.isEmpty()) {
			return Integer.parseInt(value);
		}
		return defaultValue;
	}

	public static long getLong(String key, long defaultValue) {
		String value = queryValue(key);
		if (value != null && !value.isEmpty()) {
			return Long.parseLong(value);
		}
		return defaultValue;
	}

	public static <T>  T getObjectApi(String key, Class<T> clazz) {
		Gson gson = new Gson();
		String value = queryValue(key);
		// An empty stored value still reaches Gson, which returns null for empty input.
		if (value != null) {
			return gson.fromJson(value, clazz);
		}
		return null;
	}

	public static  <T>  T getObjectApi(String key, Type type) {
		Gson gson = new Gson();
		String value = queryValue(key);
		if (value != null) {
			return gson.fromJson(value, type);
		}
		return null;
	}

	public static String getString(String key) {
		return queryValue(key);
	}

	public static Set<String> getStringSet(String key) {
		String value = queryValue(key);
		if (value == null || value.isEmpty()) return new HashSet<String>();
		// Splits on a comma followed by one whitespace character, matching saveStringSet:
		// {"a","b"} is saved as "a, b" and reads back as {"a","b"}. An element that itself
		// contains ", " comes back as two elements.
		String[] strings = value.split(",\\s");
		return new HashSet<String>(Arrays.asList(strings));
	}

	public static void remove(String key) {
		getDb().delete(PREFERENCES_TABLE, "key = ?", new String[]{key});
	}

	public static void saveBoolean(String key, boolean value) {
		putValue(key, Boolean.toString(value));
	}

	public static void saveInt(String key, int value) {
    	putValue(key, Integer.toString(value));
	}

	public static void saveLong(String key, long value) {
		putValue(key, Long.toString(value));
	}

	public static void saveObject(String key, Object object) {
	    Gson gson = new Gson();
		putValue(key, gson.toJson(object));
	}

	public static void saveString(String key, String value) {
		putValue(key, value);
	}

	public static void saveStringSet(String key, Set<String> set) {
		// Element order follows the set's iteration order; an empty set is saved as "", which
		// reads back as an empty set.
		putValue(key, String.join(", ", set));
	}

}
