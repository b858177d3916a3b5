/*
 * Keeps the app's own SQLite store in a file named media.db, with one table for normalized media
 * names and one for album art lookups, and hands out one shared helper for the whole process.
 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version differs from
 * DATABASE_VERSION. Every upgrade drops both tables and rebuilds them through createAllTables, so
 * all stored rows are lost. It then zeroes two timestamps in the default shared preferences.
 */
package com.selnenix.cartunes.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;

/**
 * Table and column names are public so other code can build queries against the same schema that
 * createAllTables defines.
 */
public class CustomMediaDatabase extends SQLiteOpenHelper
{

	//////////////////////////////////////////////////////////////////////////////
	// BEGIN CONSTANTS
	
	/**
	 * The database that this provider uses as its underlying data store
	 */
	private static final String	DATABASE_NAME			= "media.db";
	/**
	 * The database version
	 */
	private static final int	DATABASE_VERSION		= 10;

	/**
	 * The normalized data table name
	 */
	public static final String	TABLE_NORMALIZED_DATA	= "normalized";

	/**
	 * The album art data table name
	 */
	public static final String	TABLE_ALBUMART_DATA		= "albumart";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_FULL_NAME = "full_name";
	public static final String COLUMN_NORMALIZED_NAME = "normalized_name";
	public static final String COLUMN_CACHED_VOICE_SEARCH = "cached_voice_search";
	public static final String COLUMN_TYPE = "type";
	
	// artist, album, lastfm_date, lastfm_url
	public static final String COLUMN_ARTIST = "artist";
	public static final String COLUMN_ALBUM = "album";
	public static final String COLUMN_LASTFM_DATE = "lastfm_date";
	public static final String COLUMN_LASTFM_URL = "lastfm_url";
	

	// END CONSTANTS
	//////////////////////////////////////////////////////////////////////////////	

	Context mContext;
	
	//
	// SINGLETON-specific code
	//
	private static volatile CustomMediaDatabase instance = null;
	/**
	 * Double-checked locking on the volatile field builds at most one helper, even when several
	 * threads call this at once.
	 */
	public static CustomMediaDatabase getInstance(Context context) {
		if (instance == null) {
	        synchronized (CustomMediaDatabase.class) {
	            if (instance == null) {
	                // The application context is stored rather than the caller's, so the
	                // long-lived singleton does not keep an activity alive.
	                instance = new CustomMediaDatabase(context
	                        .getApplicationContext());
	            }
	        }
	    }
	    return instance;
	}
	
	private CustomMediaDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Kept for onUpgrade, which needs a context to reach the default shared preferences.
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) 
	{
		createAllTables(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, String.format("CustomMediaDatabase->onUpgrade(): from %d to %d ", oldVersion, newVersion));
		
		if (oldVersion == 9 && newVersion == 10)
		{
			database.execSQL(
				"CREATE TABLE " + TABLE_ALBUMART_DATA +
				" (" + 
					COLUMN_ID + " INTEGER PRIMARY KEY, " + 
					COLUMN_LASTFM_URL + " TEXT" +
				");");
		}		

		// Drop and recreate all tables
		dropAllTables(database);
		// Any old-to-new version pair ends here, so the schema after an upgrade always matches a
		// fresh install.
		onCreate(database);

		// since we dropped all the data, we need to reset some timestamps
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = preferences.edit();
		// Both keys are written as 0 so they agree with the now-empty tables; commit() writes to
		// disk before onUpgrade returns.
		editor.putLong("lastModuloRefreshTime", 0L);
		editor.putLong("lastDatabaseUpdateTime", 0L);
		editor.commit();
	}

	/**
	 * IF EXISTS lets this run when either table is absent, for example when an older schema never
	 * had the album art table.
	 */
	public static void dropAllTables(SQLiteDatabase database) 
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NORMALIZED_DATA);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUMART_DATA);
	}
	
	/**
	 * Without IF NOT EXISTS, this throws if a table is already present, so it must follow
	 * dropAllTables or run on an empty database.
	 */
	public static void createAllTables(SQLiteDatabase database) {
		database.execSQL(
				"CREATE TABLE " + TABLE_NORMALIZED_DATA +
				" (" + 
					COLUMN_ID + " INTEGER PRIMARY KEY, " + 
					COLUMN_FULL_NAME + " TEXT," + 
					COLUMN_NORMALIZED_NAME + " TEXT," + 
					COLUMN_CACHED_VOICE_SEARCH + " TEXT," + 
					COLUMN_TYPE + " INTEGER" +
				");");

		database.execSQL(
				"CREATE TABLE " + TABLE_ALBUMART_DATA +
				" (" + 
					COLUMN_ID + " INTEGER PRIMARY KEY, " + 
					COLUMN_ARTIST + " TEXT," + 
					COLUMN_ALBUM + " TEXT," + 
					COLUMN_LASTFM_DATE + " TEXT," + 
					COLUMN_LASTFM_URL + " TEXT" +
				");");		
	}
}
