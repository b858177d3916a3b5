/*
 * Wraps a writable SQLite database, taken from the CustomMediaDatabase helper, that stores a table
 * of name rows, each with a full name, a normalized name, cached voice search text and a type id.
 * open must run first, because every other method uses the database field directly. Lookups match
 * the normalized name exactly, match either the normalized name or the cached voice text, or
 * filter by normalized-name length, and each can be narrowed to one type id.
 */
package com.selnenix.cartunes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.selnenix.cartunes.voice.DatabaseRowNormalized;

import java.util.ArrayList;
import java.util.List;

public class CustomDatabaseManager {
	private SQLiteDatabase database;
	private CustomMediaDatabase dbHelper;

    public CustomDatabaseManager(Context context) {
        dbHelper = CustomMediaDatabase.getInstance(context);
    }

	/**
	 * Gets a new handle only when none exists or the old one is closed, so repeated calls reuse
	 * one handle; synchronized so that concurrent callers do not both open one.
	 */
	public synchronized void open() throws SQLException {
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
	}

	public synchronized boolean isOpen() {
		return database != null && database.isOpen();
	}

	public void close() {
	}

	/**
	 * Dropping and then recreating the tables empties them while keeping the schema; this needs
	 * open to have run.
	 */
	public synchronized void cleanDB() {
		CustomMediaDatabase.dropAllTables(database);
		CustomMediaDatabase.createAllTables(database);
	}

	public DatabaseRowNormalized doNormalizedNameSearch(
			String normalizedName, DatabaseRowNormalized.Type type) {
		// The name is bound as a query argument, while the type id is appended straight into the
		// SQL text.
		String[] args = new String[] { normalizedName };
		String rawQuery = "select * from " + CustomMediaDatabase.TABLE_NORMALIZED_DATA +
				" where " + CustomMediaDatabase.COLUMN_NORMALIZED_NAME +
				"=?";

        if (type != null)
            rawQuery += " and " + CustomMediaDatabase.COLUMN_TYPE + "=" + type.getId();

		Cursor cursor = database.rawQuery(rawQuery, args);

		try {
			// Only the first matching row is returned, or null when none matches; the finally
			// block closes the cursor on both paths.
			if (cursor.moveToNext()) {
				return new DatabaseRowNormalized(cursor);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

    public List<String> getSearchResults(
            String cachedValue, DatabaseRowNormalized.Type type) {
        // The same value is bound twice, once for the normalized-name placeholder and once for the
        // cached-voice placeholder.
        String[] args = new String[] { cachedValue, cachedValue };
        String rawQuery = "select " + CustomMediaDatabase.COLUMN_FULL_NAME + " from " + CustomMediaDatabase.TABLE_NORMALIZED_DATA;
        rawQuery += " where (" + CustomMediaDatabase.COLUMN_NORMALIZED_NAME + "=?";
        rawQuery += " or " + CustomMediaDatabase.COLUMN_CACHED_VOICE_SEARCH + "=?)";
        if (type != null)
            rawQuery += " and " + CustomMediaDatabase.COLUMN_TYPE + "=" + type.getId();

        Cursor cursor = database.rawQuery(rawQuery, args);

        List<String> entries = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                // Column 0 is the full name, the only column selected. Duplicate names are kept,
                // and a search with no match returns an empty list.
                String fullName = cursor.getString(0);
                entries.add(fullName);
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

	public Cursor doSearchStringLength(int min, int max,
			DatabaseRowNormalized.Type type) {
		// Runs only when min <= max and at least one bound is positive, else returns null. (0,0)
		// and (5,3) give null; (-2,4) becomes length >= 0 and <= 4; (3,6) becomes length >= 3 and
		// <= 6.
		if ((min > 0 || max > 0) && min <= max) {
			String rawQuery = "select * from " +
					CustomMediaDatabase.TABLE_NORMALIZED_DATA;
			rawQuery += " where ("
					+ "length(" + CustomMediaDatabase.COLUMN_NORMALIZED_NAME + ")" +
					">=" + (min < 0 ? 0 : min);
			if (max > 0)
				rawQuery += " and length(" + CustomMediaDatabase.COLUMN_NORMALIZED_NAME + ")" +
                        "<=" + max;
			rawQuery += ")";
			if (type != null)
				rawQuery +=
						" and " + CustomMediaDatabase.COLUMN_TYPE + "=" + type.getId();

			// The caller owns the returned cursor and must close it.
			return database.rawQuery(rawQuery, null);
		}
		return null;
	}

	public Cursor query(String tableName, String[] columns, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);

		cursor = queryBuilder.query(database, columns, selection,
				selectionArgs, null, null, sortOrder);
		if (cursor != null) {
			// An empty result is closed here and null is returned. Any cursor returned is already
			// at its first row and must be closed by the caller.
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

    /**
     * Rows whose name is null or empty are skipped and nothing is inserted.
     */
    public void addRow(DatabaseRowNormalized row) {
        // make sure it isn't empty
        if (row.getName() == null || row.getName().length() == 0)
            return;

        boolean needClose = false;
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            // The full name, normalized name, cached search text and type id fill the four columns
            // the search methods read.
            values.put(CustomMediaDatabase.COLUMN_FULL_NAME, row.getName());
            values.put(CustomMediaDatabase.COLUMN_NORMALIZED_NAME, row.getNormalized());
            values.put(CustomMediaDatabase.COLUMN_CACHED_VOICE_SEARCH, row.getCachedSearch());
            values.put(CustomMediaDatabase.COLUMN_TYPE, row.getType().getId());
            database.insert(CustomMediaDatabase.TABLE_NORMALIZED_DATA,
                    null, values);
        } finally {
            if (needClose)
                cursor.close();
        }
    }
}
