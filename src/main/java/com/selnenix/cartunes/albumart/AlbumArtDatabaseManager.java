/*
 * Keeps one shared writable SQLite handle, taken from CustomMediaDatabase, for reading and writing
 * the albumart table. getInstance creates the single manager and opens it. Reads and writes go
 * through synchronized methods on that manager, so calls from different threads run one at a time
 * on the same handle. Rows are looked up by artist and album, and are added either from raw values
 * or from a prepared DatabaseRowAlbumArt.
 */
package com.selnenix.cartunes.albumart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.data.CustomMediaDatabase;

import java.util.Date;

/**
 * Singleton to coordinate the reading/writing to the database.
 */
public class AlbumArtDatabaseManager {

	/**
	 * Volatile so that the double-checked test in getInstance sees a fully built, opened manager
	 * from any thread.
	 */
	private static volatile AlbumArtDatabaseManager instance = null;

	public static AlbumArtDatabaseManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AlbumArtDatabaseManager.class) {
				if (instance == null) {
					// Created and opened while the class lock is held, so open runs once before
					// any other thread can get the instance.
					instance = new AlbumArtDatabaseManager(context);
					instance.open();
				}
			}
		}
		return instance;
	}

	// ------------------------------------

	private CustomMediaDatabase dbHelper;
	private SQLiteDatabase database;

	public AlbumArtDatabaseManager(Context context) {
		dbHelper = CustomMediaDatabase.getInstance(context);
	}

	public synchronized void open() throws SQLException {
		// Fetches a handle only when none exists or the last one was closed; a repeat call keeps
		// the current handle.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
	}

	public synchronized boolean isOpen() {
		return database != null && database.isOpen();
	}

	public void close() {
		// do nothing
	}

	public synchronized void cleanDB() {
		// Dropping before creating leaves the tables empty, with the schema that createAllTables
		// builds.
		CustomMediaDatabase.dropAllTables(database);
		CustomMediaDatabase.createAllTables(database);
	}

	/**
	 * Looks up the album art row for the given artist and album.
	 * 
	 * @return the matching row, or null if none was found
	 */
	public synchronized DatabaseRowAlbumArt getAlbumArtRow(String artist,
			String album) {
		DatabaseRowAlbumArt item = null;
		if (artist != null && album != null) {
			String[] whereClauseArgs = new String[] { artist, album };

			String query = "select * from albumart where artist=? and album=?";

			Cursor cursor = database.rawQuery(query, whereClauseArgs);
			try {
				// Only the first matching row is read; further matches for the same artist and
				// album are ignored.
				if (cursor.moveToNext()) {
					item = new DatabaseRowAlbumArt(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return item;
	}

	public void addAlbumArtRow(String artist, String album, Date lastFmDate,
			String lastFmUrl) {
		DatabaseRowAlbumArt albumArt = new DatabaseRowAlbumArt();
		albumArt.setArtist(artist);
		albumArt.setAlbum(album);
		albumArt.setLastFmDate(lastFmDate);
		albumArt.setLastFmUrl(lastFmUrl);
		addRow(albumArt);
	}

	/**
	 * Adds an album art row
	 */
	public synchronized void addRow(DatabaseRowAlbumArt albumArt) {
		// Rows with a null or empty artist or album are skipped with no insert.
		if (albumArt.getArtist() != null && albumArt.getArtist().length() != 0
				&& albumArt.getAlbum() != null && albumArt.getAlbum().length() != 0) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtDatabaseManager.addRow(), artist=%s, album=%s, url=%s",
					albumArt.getArtist(), albumArt.getAlbum(), albumArt.getSelectedUrl());

			Cursor cursor = null;
			try {
				ContentValues values = new ContentValues();
				values.put("artist", albumArt.getArtist());
				values.put("album", albumArt.getAlbum());
				values.put("lastfm_date", albumArt.getLastFmDateString());
				values.put("lastfm_url", albumArt.getLastFmUrl());
				// SQLiteDatabase.insert reports failure by returning -1 rather than throwing.
				database.insert("albumart", null, values);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
