package com.brivoto.totalguide.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivoto.totalguide.utils.DateTimeUtility;

import java.util.Date;

/**
 * SQLite store for the disk cache's metadata (one CacheEntity per key). Dates are kept as
 * milliseconds. The oldest entry is the one read or written least recently.
 */
public class DatabaseService extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "diskcache.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CACHE = "cache_entries";
	private static final String COLUMN_KEY = "cache_key";
	private static final String COLUMN_EXPIRY = "expiry";
	private static final String COLUMN_LAST_ACCESS = "last_access";

	private static final String[] ALL_COLUMNS = { COLUMN_KEY, COLUMN_EXPIRY, COLUMN_LAST_ACCESS };

	private static String logTag = "DATABASESERVICE";

	public DatabaseService(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_CACHE + " ("
				+ COLUMN_KEY + " TEXT PRIMARY KEY, "
				+ COLUMN_EXPIRY + " INTEGER NOT NULL, "
				+ COLUMN_LAST_ACCESS + " INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cached data can always be fetched again, so an upgrade starts from an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
		onCreate(db);
	}

	/**
	 * Returns null when the key has no entry. Requests that are not cacheable look up a null key,
	 * which never has one.
	 */
	public CacheEntity getEntry(String key) {
		if (key == null) {
			return null;
		}
		return firstEntry(getReadableDatabase().query(TABLE_CACHE, ALL_COLUMNS, COLUMN_KEY + " = ?",
				new String[] { key }, null, null, null));
	}

	/**
	 * The entry with the earliest access time, or null when there is none.
	 */
	public CacheEntity getOldestEntry() {
		return firstEntry(getReadableDatabase().query(TABLE_CACHE, ALL_COLUMNS, null, null, null, null,
				COLUMN_LAST_ACCESS + " ASC", "1"));
	}

	/**
	 * The cursor's first row as an entry, or null when it has none; the cursor is closed.
	 */
	private CacheEntity firstEntry(Cursor cursor) {
		try {
			return cursor.moveToFirst() ? toEntity(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * An entry with the same key is replaced.
	 */
	public void addEntry(CacheEntity entity) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_KEY, entity.getKey());
		values.put(COLUMN_EXPIRY, entity.getExpiry().getTime());
		values.put(COLUMN_LAST_ACCESS, entity.getLastAccess().getTime());
		getWritableDatabase().insertWithOnConflict(TABLE_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteEntry(String key) {
		if (key == null) {
			return;
		}
		getWritableDatabase().delete(TABLE_CACHE, COLUMN_KEY + " = ?", new String[] { key });
	}

	/**
	 * Marks the entry as read now, which moves it to the back of the eviction order.
	 */
	public void updateAccessForEntry(String key) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_LAST_ACCESS, DateTimeUtility.utcNowWithoutOffset().getTime());
		getWritableDatabase().update(TABLE_CACHE, values, COLUMN_KEY + " = ?", new String[] { key });
	}

	public void clearEntries() {
		getWritableDatabase().delete(TABLE_CACHE, null, null);
		LogService.d(logTag, "Cleared all cache entries");
	}

	private CacheEntity toEntity(Cursor cursor) {
		String key = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_KEY));
		Date expiry = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_EXPIRY)));
		Date lastAccess = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_LAST_ACCESS)));
		return new CacheEntity(key, expiry, lastAccess);
	}
}
