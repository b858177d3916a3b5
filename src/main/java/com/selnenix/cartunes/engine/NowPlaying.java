package com.selnenix.cartunes.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.plugins.LastFmPlugin;

/**
 * The current track: owns the play queue and the TrackInfo of the track at its queue position.
 */
public class NowPlaying {

    /**
     * readTrackInfo reads these by index 0 to 11, so the order must match.
     */
    private static final String[] TRACK_COLS = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.IS_PODCAST,
            MediaStore.Audio.Media.BOOKMARK
    };

    Context mContext;
    MediaPlaybackEngine mMediaPlaybackEngine;
    /**
     * The one queue of the engine; ShuffleMode keeps this reference, so it is never replaced.
     */
    final NowPlayingList mList;
    /**
     * Null while there is no current track.
     */
    TrackInfo mTrackInfo;

    public NowPlaying(Context context, MediaPlaybackEngine mediaPlaybackEngine) {
        mContext = context;
        mMediaPlaybackEngine = mediaPlaybackEngine;
        mList = new NowPlayingList(mediaPlaybackEngine);
    }

    public NowPlayingList getList() {
        return mList;
    }

    public TrackInfo getTrackInfo() {
        return mTrackInfo;
    }

    /**
     * Playback position in ms, or -1 when no track is loaded in the player.
     */
    public long position() {
        return mMediaPlaybackEngine.getMediaPlayer().position();
    }

    void destroy() {
        // Only the track is cleared. The queue is left as it is.
        mTrackInfo = null;
    }

    /**
     * Called when the current track has played to its end.
     */
    void scrobble() {
        LastFmPlugin.scrobble(mContext, mTrackInfo);
    }

    /**
     * Makes the given track the current one, reading it from the media store; -1 means none.
     *
     * @return true if the current track changed
     */
    boolean setCurrentTrack(long audioId) {
        // -1 stands for no track, so setCurrentTrack(-1) with no track returns false.
        long currentId = (mTrackInfo == null) ? -1 : mTrackInfo.getTrackId();
        if (audioId == currentId) {
            return false;
        }
        // Cleared first. If the query finds no row, the track stays null and the change is still
        // reported.
        mTrackInfo = null;
        if (audioId >= 0) {
            // For example, id 42 gives STORAGE_LOCATION followed by "/42".
            Uri uri = Uri.withAppendedPath(MediaPlaybackEngine.STORAGE_LOCATION, String.valueOf(audioId));
            mTrackInfo = readTrackInfo(MusicUtils.query(mContext, uri, TRACK_COLS, null, null, null));
        }
        return true;
    }

    /**
     * Plays a file or a media store entry outside the queue; its TrackInfo has the media store id,
     * or -1 when the media store does not know it.
     */
    void openLocalFile(Uri uri) {
        Cursor cursor;
        // Content URIs are queried directly. Any other URI is matched by its path against the DATA
        // column.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            cursor = MusicUtils.query(mContext, uri, TRACK_COLS, null, null, null);
        } else {
            cursor = MusicUtils.query(mContext, MediaPlaybackEngine.STORAGE_LOCATION, TRACK_COLS,
                    MediaStore.Audio.Media.DATA + "=?", new String[] {uri.getPath()}, null);
        }
        mTrackInfo = readTrackInfo(cursor);
        if (mTrackInfo == null) {
            // Fallback for a file the media store does not know: the full URI string is the path
            // and its last segment is the title.
            mTrackInfo = new TrackInfo();
            mTrackInfo.setPath(uri.toString());
            mTrackInfo.setTrack(uri.getLastPathSegment());
        }
        // The player opens the URI itself, not the TrackInfo path.
        mMediaPlaybackEngine.getMediaPlayer().setDataSource(uri);
    }

    /**
     * Reads the first row and closes the cursor; null when there is no row.
     */
    private TrackInfo readTrackInfo(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.setTrackId(cursor.getLong(0));
            info.setPath(cursor.getString(1));
            info.setTrack(cursor.getString(2));
            info.setArtist(mContext.getResources(), cursor.getString(3));
            info.setAlbum(mContext.getResources(), cursor.getString(4), cursor.getLong(5), cursor.getLong(6));
            // The media store keeps disc * 1000 + track.
            int track = cursor.getInt(7);
            // For example, 2005 gives disc 2, track 5, and a plain 7 gives disc 0, track 7.
            info.setTrackNum(track % 1000);
            info.setDiscNum(track / 1000);
            info.setYear(cursor.getInt(8));
            info.setDatabaseDuration(cursor.getLong(9));
            info.setPodcast(cursor.getInt(10) != 0);
            info.setBookmark(cursor.getInt(11));
            return info;
        } finally {
            // Closed also when there is no row or a getter throws.
            cursor.close();
        }
    }
}
