/*
 * Serves the app's MediaStore queries from a throwaway SQLite database that addTrack and addGenre
 * fill, with albums, artists and member lists derived as views over the audio table, and notifies
 * observers after track adds, inserts and deletes.
 */
package com.selnenix.cartunes.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not have:
 * an in-memory SQLite database of tracks with albums, artists, genres, playlists and search served
 * as views, so the app's own selections, arguments and sort orders run unchanged. Tracks are put in
 * by the host (tests, start command) through addTrack, which also tells Robolectric's MediaPlayer
 * the track's duration, so the MediaPlayer stands for audio output.
 */
public class MediaStoreStandIn extends ContentProvider
{
    private static final String AUDIO_COLS = "_data, _display_name, title, title_key, artist, artist_id, artist_key, "
            + "album, album_id, album_key, track, duration, year, mime_type, is_music, is_podcast, bookmark, "
            + "date_added, date_modified";
    private static final String ALBUMS = "SELECT album_id AS _id, album, album_key, artist, artist_id, NULL AS album_art, "
            + "COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear FROM audio GROUP BY album_id";
    private static final String ARTISTS = "SELECT artist_id AS _id, artist, artist_key, COUNT(DISTINCT album_id) AS number_of_albums, "
            + "COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id";
    // Artists, albums and tracks whose names contain the filter, as the app's search screen reads them.
    private static final String SEARCH = "(SELECT _id, 'artist' AS mime_type, artist, NULL AS album, NULL AS title, "
            + "number_of_albums AS data1, number_of_tracks AS data2 FROM artists WHERE artist LIKE ? "
            + "UNION ALL SELECT _id, 'album', artist, album, NULL, NULL, NULL FROM albums WHERE album LIKE ? "
            + "UNION ALL SELECT _id, mime_type, artist, album, title, NULL, NULL FROM audio WHERE title LIKE ?)";

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS_ALL = 3, ARTISTS_ALL = 4, ARTIST_ALBUMS = 5, GENRES = 6,
            GENRE_MEMBERS = 7, PLAYLISTS = 8, PLAYLIST_MEMBERS = 9, PLAYLIST_MEMBER_ID = 10, SEARCH_FANCY = 11;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = {"audio/media", "audio/media/#", "audio/albums", "audio/artists", "audio/artists/#/albums",
                "audio/genres", "audio/genres/#/members", "audio/playlists", "audio/playlists/#/members",
                "audio/playlists/#/members/#", "audio/search/fancy/*"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI("media", "*/" + paths[i], i + 1);
        }
    }

    /**
     * The database of the stand-in installed last; a new install (next test) closes it.
     */
    private static SQLiteDatabase sLastDb;
    private SQLiteDatabase mDb;

    /**
     * Registers the stand-in for authority "media" in this Robolectric run, once; returns it.
     */
    public static MediaStoreStandIn install()
    {
        Object provider = ShadowContentResolver.getProvider(Uri.parse("content://media"));
        if (provider instanceof MediaStoreStandIn) {
            return (MediaStoreStandIn) provider;
        }
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /**
     * Adds a music track; returns its audio id. Albums and artists get ids on first sight.
     */
    public static long addTrack(String path, String title, String artist, String album, int track, long durationMs)
    {
        MediaStoreStandIn provider = install();
        SQLiteDatabase db = provider.mDb;
        long now = System.currentTimeMillis() / 1000;
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
        v.put("title", title);
        v.put("title_key", key(title));
        v.put("artist", artist);
        v.put("artist_id", idOf(db, "artist", artist));
        v.put("artist_key", key(artist));
        v.put("album", album);
        v.put("album_id", idOf(db, "album", album));
        v.put("album_key", key(album));
        v.put("track", track);
        v.put("duration", durationMs);
        v.put("date_added", now);
        v.put("date_modified", now);
        long id = db.insert("audio", null, v);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id), info);
        provider.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        return id;
    }

    /**
     * Adds a genre holding the given tracks; returns its id.
     */
    public static long addGenre(String name, long... audioIds)
    {
        SQLiteDatabase db = install().mDb;
        ContentValues v = new ContentValues();
        v.put("name", name);
        long genreId = db.insert("genres", null, v);
        for (long audioId : audioIds) {
            v = new ContentValues();
            v.put("genre_id", genreId);
            v.put("audio_id", audioId);
            db.insert("genres_map", null, v);
        }
        return genreId;
    }

    private static String key(String name)
    {
        // Keys here are plain lowercased names, whereas MediaStore's keys are collation keys that
        // also drop leading articles such as "the", so key-based sorting and matching can differ.
        return name == null ? null : name.toLowerCase();
    }

    private static long idOf(SQLiteDatabase db, String column, String name)
    {
        Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + " IS ?"
                + " UNION ALL SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", new String[]{name});
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Override
    public boolean onCreate()
    {
        if (sLastDb != null) {
            sLastDb.close();
        }
        mDb = sLastDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // Every track is reported as audio/mpeg whatever its file format, and year is
                // never filled, while the real provider takes both from the scanned file.
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, "
                        + "title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, "
                        + "album_id INTEGER, album_key TEXT, track INTEGER, duration INTEGER, year INTEGER, "
                        + "mime_type TEXT DEFAULT 'audio/mpeg', is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0, "
                        + "bookmark INTEGER, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE genres_map (audio_id INTEGER, genre_id INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, "
                        + "date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, "
                        + "audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW albums AS " + ALBUMS);
                db.execSQL("CREATE VIEW artists AS " + ARTISTS);
                db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, " + AUDIO_COLS
                        + ", audio_id, genre_id FROM genres_map JOIN audio ON audio._id = audio_id");
                db.execSQL("CREATE VIEW playlist_members AS SELECT playlist_map._id AS _id, " + AUDIO_COLS
                        + ", audio_id, playlist_id, play_order FROM playlist_map JOIN audio ON audio._id = audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * The table or view behind a URI and the row filter its path implies; null for URIs not served.
     */
    private String[] target(Uri uri)
    {
        List<String> s = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case MEDIA: return new String[]{"audio", null};
            case MEDIA_ID: return new String[]{"audio", "_id = " + Long.parseLong(s.get(3))};
            case ALBUMS_ALL: return new String[]{"albums", null};
            case ARTISTS_ALL: return new String[]{"artists", null};
            case ARTIST_ALBUMS: return new String[]{"albums", "artist_id = " + Long.parseLong(s.get(3))};
            case GENRES: return new String[]{"genres", null};
            case GENRE_MEMBERS: return new String[]{"genre_members", "genre_id = " + Long.parseLong(s.get(3))};
            case PLAYLISTS: return new String[]{"playlists", null};
            case PLAYLIST_MEMBERS: return new String[]{"playlist_members", "playlist_id = " + Long.parseLong(s.get(3))};
            case PLAYLIST_MEMBER_ID: return new String[]{"playlist_members", "playlist_id = " + Long.parseLong(s.get(3))
                    + " AND _id = " + Long.parseLong(s.get(5))};
            case SEARCH_FANCY: return new String[]{SEARCH, null};
            default: return null;
        }
    }

    private static String and(String a, String b)
    {
        return a == null ? b : (b == null || b.isEmpty() ? a : a + " AND (" + b + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String[] t = target(uri);
        if (t == null) {
            return null;
        }
        String[] args = selectionArgs;
        if (t[0] == SEARCH) {
            String like = "%" + uri.getLastPathSegment() + "%";
            args = new String[3 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = args[1] = args[2] = like;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 3, selectionArgs.length);
            }
        }
        Cursor c = mDb.query(t[0], projection, and(t[1], selection), args, null, null, sortOrder,
                uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri)
    {
        // This gives null for every URI, unlike MediaStore, which reports a MIME type for its
        // audio URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        int match = MATCHER.match(uri);
        ContentValues v = new ContentValues(values);
        String table;
        if (match == PLAYLISTS) {
            table = "playlists";
            v.put("date_added", System.currentTimeMillis() / 1000);
        } else if (match == PLAYLIST_MEMBERS) {
            table = "playlist_map";
            v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else {
            return null;
        }
        long id = mDb.insert(table, null, v);
        notifyChange(uri);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        String[] t = target(uri);
        if (t == null || t[0] == SEARCH) {
            return 0;
        }
        // Views are backed by their tables: members are rows of the map tables.
        String table = t[0].equals("playlist_members") ? "playlist_map" : t[0];
        int count = mDb.delete(table, and(t[1], selection), selectionArgs);
        mDb.execSQL("DELETE FROM playlist_map WHERE audio_id NOT IN (SELECT _id FROM audio)");
        mDb.execSQL("DELETE FROM genres_map WHERE audio_id NOT IN (SELECT _id FROM audio)");
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // The app updates nothing in the media store.
        return 0;
    }

    private void notifyChange(Uri uri)
    {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
