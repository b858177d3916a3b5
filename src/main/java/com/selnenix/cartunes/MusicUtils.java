package com.selnenix.cartunes;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SubMenu;

import com.selnenix.cartunes.engine.MediaPlaybackEngine;

/**
 * MediaStore helpers shared by the library screens, the menus and the playback engine.
 */
public class MusicUtils {

    /**
     * Menu item ids of the "add to playlist" submenu built by makePlaylistMenu.
     */
    public interface Defs {
        int PLAYLIST_SELECTED = 3;
        int NEW_PLAYLIST = 4;
    }

    /**
     * A shared zero-length result for a null cursor. It has no elements, so sharing it between
     * callers changes nothing.
     */
    private static final long[] EMPTY_LIST = new long[0];

    /**
     * Tracks added within this many seconds (two weeks) count as recently added.
     */
    public static final long RECENTLY_ADDED_SECONDS = 14 * 24 * 3600;

    public static Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        return query(context, uri, projection, selection, selectionArgs, sortOrder, 0);
    }

    /**
     * A limit of 0 or less means no limit. Returns null when the provider is missing or fails.
     */
    public static Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int limit) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (limit > 0) {
                // The limit is added to the URI as a "limit" query parameter. It is not part of
                // the selection or the sort order.
                uri = uri.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            CarTunesApp.log(CarTunesApp.LogLevel.WARN, "MusicUtils.query(" + uri + ") failed", e);
            return null;
        }
    }

    /**
     * The id of the mounted external storage, or -1 when the media provider does not tell it.
     */
    public static int getCardId(Context context) {
        int id = -1;
        Cursor c = query(context, Uri.parse("content://media/external/fs_id"), null, null, null, null);
        if (c != null) {
            // An empty cursor keeps the -1.
            if (c.moveToFirst()) {
                id = c.getInt(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * The ids of all tracks (with a music folder set, of those whose file lies under it), or null
     * when there are none or they cannot be read.
     *
     * @param musicOnly leave out the files that are not music (ringtones, notifications...)
     */
    public static long[] readFullTrackList(Context context, boolean musicOnly) {
        String where = musicOnly ? MediaStore.Audio.Media.IS_MUSIC + "=1" : null;
        String folder = PreferenceManager.getDefaultSharedPreferences(context).getString("musicFolder", null);
        // The folder match is a LIKE on folder + "/%". With "/sdcard/Music", "/sdcard/Music/a.mp3"
        // matches but "/sdcard/Music2/a.mp3" does not.
        if (folder != null) {
            where = (where == null ? "" : where + " AND ") + MediaStore.Audio.Media.DATA + " LIKE ?";
        }
        Cursor c = query(context, MediaPlaybackEngine.STORAGE_LOCATION,
                new String[] {MediaStore.Audio.Media._ID}, where, folder == null ? null : new String[] {folder + "/%"},
                MediaStore.Audio.Media._ID);
        long[] list = getSongListForCursor(c);
        // Unlike getSongListForCursor, this turns an empty result into null.
        return list.length == 0 ? null : list;
    }

    /**
     * Reads the first column of every row and closes the cursor; empty for a null cursor.
     */
    public static long[] getSongListForCursor(Cursor c) {
        if (c == null) {
            return EMPTY_LIST;
        }
        try {
            // The array is sized from getCount. The cursor starts before the first row, so the
            // first moveToNext reads row 0.
            long[] list = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                list[i] = c.getLong(0);
            }
            return list;
        } finally {
            c.close();
        }
    }

    public static long[] getSongListForGenre(Context context, long id, int limit) {
        Cursor c = query(context, MediaStore.Audio.Genres.Members.getContentUri("external", id),
                new String[] {MediaStore.Audio.Genres.Members.AUDIO_ID}, MediaStore.Audio.Media.IS_MUSIC + "=1",
                null, MediaStore.Audio.Media.TITLE, limit);
        return getSongListForCursor(c);
    }

    public static long[] getSongListForPlaylist(Context context, long id, int limit) {
        Cursor c = query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER, limit);
        return getSongListForCursor(c);
    }

    /**
     * Music added in the last two weeks, newest first.
     */
    public static long[] getRecentlyAdded(Context context, int limit) {
        // DATE_ADDED is in seconds, so the cutoff is too. At 1,700,000,000 s the cutoff is
        // 1,700,000,000 - 1,209,600 = 1,698,790,400.
        String[] args = {String.valueOf(System.currentTimeMillis() / 1000 - RECENTLY_ADDED_SECONDS)};
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.DATE_ADDED + ">?", args,
                MediaStore.Audio.Media.DATE_ADDED + " DESC", limit);
        return getSongListForCursor(c);
    }

    public static long[] getPodcasts(Context context, int limit) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.IS_PODCAST + "=1", null,
                MediaStore.Audio.Media.TITLE, limit);
        return getSongListForCursor(c);
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on.
     */
    public static String makeTimeString(Context context, long secs) {
        if (secs < 3600) {
            // For example, 125 gives "2:05" and 3725 gives "1:02:05".
            return String.format("%d:%02d", secs / 60, secs % 60);
        }
        return String.format("%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
    }

    /**
     * "2 albums, 5 songs"; only the songs for the unknown artist, whose albums are not his.
     */
    public static String makeAlbumsSongsLabel(Context context, int numalbums, int numsongs, boolean isUnknown) {
        Resources r = context.getResources();
        String songs = r.getQuantityString(R.plurals.Nsongs, numsongs, numsongs);
        if (isUnknown) {
            return songs;
        }
        return r.getQuantityString(R.plurals.Nalbums, numalbums, numalbums) + ", " + songs;
    }

    /**
     * MediaStore keeps disc * 1000 + track in its TRACK column; this returns the track part, or 0
     * when there is no number.
     */
    public static int getTrackFromDatabaseValue(String value) {
        try {
            // For example, 2005 gives track 5 on disc 2. A null or non-numeric value throws
            // NumberFormatException and gives 0.
            return Integer.parseInt(value) % 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Fills the submenu with "new playlist" and one item per playlist, whose intent carries the
     * playlist id as extra "playlist".
     */
    public static void makePlaylistMenu(Context context, SubMenu sub) {
        // The menu is rebuilt each time, so old items are cleared first to avoid duplicates.
        sub.clear();
        sub.add(1, Defs.NEW_PLAYLIST, 0, R.string.new_playlist);
        Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                Intent intent = new Intent();
                intent.putExtra("playlist", c.getLong(0));
                sub.add(1, Defs.PLAYLIST_SELECTED, 0, c.getString(1)).setIntent(intent);
            }
            c.close();
        }
    }

    /**
     * Appends the tracks to the end of the playlist.
     */
    public static void addToPlaylist(Context context, long[] ids, long playlistid) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistid);
        // A limit of -1 reads every member. New tracks continue the order from the current count.
        // With 3 members and 2 ids, the play orders are 3 and 4.
        int base = getSongListForPlaylist(context, playlistid, -1).length;
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < ids.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
            // There is one insert per track. If an insert throws midway, the tracks inserted
            // before it stay in the playlist.
            resolver.insert(uri, values);
        }
    }

    public static void setRingtone(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
    }

    /**
     * Takes the tracks out of the play queue and deletes them from the media store, which removes
     * their files.
     */
    public static void deleteTracks(Context context, long[] ids) {
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] args = new String[ids.length];
        MediaPlaybackEngine engine = MediaPlaybackEngine.getInstance();
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
            // The queue is only touched when an engine exists. With no engine, only the store
            // delete runs.
            if (engine != null) {
                engine.getController().removeTrack(ids[i]);
            }
        }
        where.append(")");
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where.toString(), args);
    }
}
