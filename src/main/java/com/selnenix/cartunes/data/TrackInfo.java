/*
 * Mutable record of one track's metadata, filled through setters and read back through getters.
 * setAlbum and setArtist also derive display names, putting the localized unknown string in place
 * of an empty name when Resources are given. getDuration prefers the player's duration over the
 * database's. The ids, durations, track number and disc number start at -1 to mean not found; year
 * starts at 0.
 */
package com.selnenix.cartunes.data;

import android.content.res.Resources;

import com.selnenix.cartunes.R;

public class TrackInfo {
    //-1 is returned when a value is not found.
    long databaseDuration = -1;
    long playerDuration = -1;
    String path;
    String artistName;
    String albumName;
    String artistDisplayName;
    String albumDisplayName;
    String trackName;
    int trackNum = -1;
    int discNum = -1;
    int year = 0;
    boolean isPodcast;
    /**
     * Has no explicit default, so it reads 0 until setBookmark is called.
     */
    int bookmark;

    long artistid = -1;
    long albumid = -1;
    long trackid = -1;

    public void setAlbum(Resources r, String albumName, long albumId, long artistId) {
        this.albumName = albumName;
        this.albumid = albumId;
        this.artistid = artistId;

        // Without Resources, or when the name is not exactly "", the display name is the raw name.
        // A null album name therefore gives a null display name.
        if (r != null && isUnknownAlbum()) {
            this.albumDisplayName = r.getString(R.string.unknown_album_name);
        } else {
            this.albumDisplayName = albumName;
        }
    }

    public void setArtist(Resources r, String artistName) {
        this.artistName = artistName;
        // The same rule as setAlbum: only "" with non-null Resources is replaced.
        if (r != null && isUnknownArtist()) {
            this.artistDisplayName = r.getString(R.string.unknown_artist_name);
        } else {
            this.artistDisplayName = artistName;
        }
    }

    public void setTrack(String trackName) {
        this.trackName = trackName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTrackId(long trackid) {
        this.trackid = trackid;
    }

    public void setTrackNum(int trackNum) {
        this.trackNum = trackNum;
    }

    public void setDiscNum(int discNum) {
        this.discNum = discNum;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setDatabaseDuration(long duration) {
        this.databaseDuration = duration;
    }

    public void setPlayerDuration(long duration) {
        this.playerDuration = duration;
    }

    public void setPodcast(boolean isPodcast) {
        this.isPodcast = isPodcast;
    }

    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }

    public boolean isUnknownArtist() {
        // Only the empty string counts as unknown; null does not.
        return "".equals(artistName);
    }

    public boolean isUnknownAlbum() {
        return "".equals(albumName);
    }

    public String getArtistDisplayName() {
        return artistDisplayName;
    }

    public String getAlbumDisplayName() {
        return albumDisplayName;
    }

    public String getArtistPlusAlbumName() {
        String name;

        // Tests the raw album name, so an unknown album is left out rather than shown with the
        // unknown string. For example, artist "X" with album "" gives "X", and album "Y" gives "X
        // - Y".
        if (albumName == null || albumName.isEmpty())
            name=artistDisplayName;
        else
            name=artistDisplayName + " - " + albumDisplayName;

        return name;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getTrackName() {
        return trackName;
    }

    public int getTrackNum() {
        return trackNum;
    }

    public int getDiscNum() {
        return discNum;
    }

    public int getYear() {
        return year;
    }

    public String getPath() {
        return path;
    }

    public long getArtistId() {
        return artistid;
    }

    public long getAlbumId() {
        return albumid;
    }

    public long getTrackId() {
        return trackid;
    }

    public boolean isPodcast() {
        return isPodcast;
    }

    public int getBookmark() {
        return bookmark ;
    }

    /**
     * A positive player duration wins. For example, database 180000 and player 0 give 180000,
     * while player 181000 gives 181000. If neither is set, the result is -1.
     */
    public long getDuration() {
        long dur = databaseDuration;

        if (playerDuration > 0) {
            dur = playerDuration;
        }
        return dur;
    }
}
