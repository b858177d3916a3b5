package com.selnenix.cartunes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.selnenix.cartunes.data.CustomDatabaseManager;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.utils.StringUtils;
import com.selnenix.cartunes.voice.DatabaseRowNormalized;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds to the custom database the artists, albums and titles of music added or modified since the
 * last successful sync.
 */
public class DatabaseSyncService extends IntentService {

    public DatabaseSyncService() {
        super("DatabaseSyncService");
    }

    /**
     * Convenience method to start the service.
     */
    public static void run(Context context) {
        Intent service = new Intent(context, DatabaseSyncService.class);
        // The action string is only logged; onHandleIntent runs sync the same way whatever the
        // action is.
        service.setAction("HOWDY!");
        context.startService(service);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        final String action = workIntent.getAction();

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DatabaseSyncService.onHandleIntent(), action=%s", action);
        sync();
	}

	private void sync() {
		CustomDatabaseManager writableDatabaseManager = new CustomDatabaseManager(this);
		try {
			writableDatabaseManager.open();
		} catch(SQLiteException ex) {
			CarTunesApp.sendException(ex);
			// If the database cannot be opened, the sync time is not advanced.
			return;
		}

		// Tracking and logging.
		int totalTrackCount = 0;
		int newTrackCount = 0;
		int newAlbumCount = 0;
		int newArtistCount = 0;


		// Read the last sync time.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		long lastDatabaseUpdateTime = preferences.getLong("lastDatabaseUpdateTime", 0);
		// The time is captured before the query, so tracks changed while the query runs are picked
		// up again on the next run.
		long newDatabaseUpdateTime = new Date().getTime();

		// Query parameters.
		Cursor cursor = null;
		try {
			String[] cols = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE};
            // Date Added is in Seconds but we have the last time in Ms, so make the conversion.
            String where = "(" + MediaStore.Audio.Media.DATE_ADDED + ">" + (lastDatabaseUpdateTime / 1000);
            where += " or " + MediaStore.Audio.Media.DATE_MODIFIED + ">" + (lastDatabaseUpdateTime / 1000);
            where += ") and is_music==1 ";

			cursor = MusicUtils.query(this, MediaPlaybackEngine.STORAGE_LOCATION, cols, where, null, null);

			// Remember recently checked artists and albums to skip repeated lookups.
			Set<String> checkedArtists = new HashSet<>();
			Set<String> checkedAlbums = new HashSet<>();
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					totalTrackCount++;

					// If there are a lot of Artist/Album combinations, clear the Sets.
					if(checkedArtists.size() + checkedAlbums.size() > 150) {
						checkedArtists.clear();
						checkedAlbums.clear();
					}

					String artist = cursor.getString(1);
					String album = cursor.getString(2);
					String track = cursor.getString(3);

					if(!checkedArtists.contains(artist)) {
						// Add the artist to the DB if it isn't there yet.
						boolean isNew = syncRow(writableDatabaseManager, DatabaseRowNormalized.Type.ARTIST, artist);
						checkedArtists.add(artist);

						if(isNew) {
							newArtistCount++;
						}
					}
					if(!checkedAlbums.contains(album)) {
						// Add the album to the DB if it isn't there yet.
						boolean isNew = syncRow(writableDatabaseManager, DatabaseRowNormalized.Type.ALBUM, album);
						checkedAlbums.add(album);

						if(isNew) {
							newAlbumCount++;
						}
					}

					// Every Track is checked.
					if(syncRow(writableDatabaseManager, DatabaseRowNormalized.Type.TITLE, track)) {
						newTrackCount++;
					}
				}
			}
		} finally {
			// Close cursors.
			if(cursor != null) {
				cursor.close();
			}

			// Close the DB.
			writableDatabaseManager.close();
		}

		// Final log statement before updating the preferences.
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, String.format("Added %d artists, %d albums, %d tracks out of %d recently modified items.", newArtistCount, newAlbumCount, newTrackCount, totalTrackCount));

		// Update the last modified time, assuming all went okay.
		SharedPreferences.Editor editor = preferences.edit();
		// This is reached only when no exception escapes the loop, so a failed sync leaves the old
		// time in place and the same range is retried.
		editor.putLong("lastDatabaseUpdateTime", newDatabaseUpdateTime);
		editor.commit();
	}

	private boolean syncRow(CustomDatabaseManager databaseManager, DatabaseRowNormalized.Type myDbRowType, String name) {
		boolean rowAdded = false;

		// Lookups use the normalized form, while the stored row keeps the original name as well.
		String normalizedName = StringUtils.normalize(name);

		DatabaseRowNormalized row = databaseManager.doNormalizedNameSearch(normalizedName, myDbRowType);

		if(row == null) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "********* New Addition to Database: Type=%s, Original=%s, ShortName=%s", myDbRowType.name(), name, normalizedName);

			row = new DatabaseRowNormalized();
			row.setName(name);
			row.setNormalized(normalizedName);
			row.setType(myDbRowType);

			databaseManager.addRow(row);

			rowAdded = true;
		} else {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Already in Database: Type=%s, Original=%s, ShortName=%s", myDbRowType.name(), name, normalizedName);
		}

		return rowAdded;
	}

}
