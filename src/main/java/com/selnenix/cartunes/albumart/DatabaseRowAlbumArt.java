/*
 * Holds one record of an album-art lookup read from a database cursor: row id, artist, album,
 * lookup date stored as MM-dd-yyyy text, and the found URL, which is null when the lookup found
 * nothing. isRecent parses the stored date and tells whether the lookup is less than 21 days old.
 */
package com.selnenix.cartunes.albumart;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DatabaseRowAlbumArt
{
	String id = null;

	String artist = null;
	String album = null;
	String lastFmDate = null;
	String lastFmUrl = null;
	
	public DatabaseRowAlbumArt() { super(); }
	
	/**
	 * Reads the cursor's current row; SQL NULL columns become null fields.
	 */
	public DatabaseRowAlbumArt(Cursor cursor)
	{
		if(cursor.isNull(cursor.getColumnIndex("_id"))) { id = null; } else { id = cursor.getString(cursor.getColumnIndex("_id")); }
		if(cursor.isNull(cursor.getColumnIndex("artist"))) { artist = null; } else { artist = cursor.getString(cursor.getColumnIndex("artist")); }
		if(cursor.isNull(cursor.getColumnIndex("album"))) { album = null; } else { album = cursor.getString(cursor.getColumnIndex("album")); }
		if(cursor.isNull(cursor.getColumnIndex("lastfm_date"))) { lastFmDate = null; } else { lastFmDate = cursor.getString(cursor.getColumnIndex("lastfm_date")); }
		if(cursor.isNull(cursor.getColumnIndex("lastfm_url"))) { lastFmUrl = null; } else { lastFmUrl = cursor.getString(cursor.getColumnIndex("lastfm_url")); }
	}

	public String getID() { return this.id; }
	public String getArtist() { return this.artist; }
	public String getAlbum() { return this.album; }
	public Date getLastFmDate() { return parse(this.lastFmDate); }
	public String getLastFmDateString() { return this.lastFmDate; }
	public String getLastFmUrl() { return this.lastFmUrl; }
	/**
	 * Returns the same value as getLastFmUrl.
	 */
	public String getSelectedUrl() { return lastFmUrl; }
	
	public boolean isRecent()
	{
		boolean r = false;
		Date thenDate = getLastFmDate();
		// A null or unparseable date counts as not recent.
		if (thenDate != null)
		{
			int recentCutoffDays = 21; // = 3 weeks
			Date now = new Date();
			long diff = now.getTime() - thenDate.getTime();
			// Whole days, truncated; the stored date has no time, so it parses to midnight: looked
			// up on day D, it is still recent on D+20 and not recent from the start of D+21.
			int dayDiff = (int)(diff / (1000 * 60 * 60 * 24));
			if (dayDiff < recentCutoffDays)
			{
				r = true;
			}
		}
		return r;
	}

	public void setArtist(String artist) { this.artist = artist; }
	public void setAlbum(String album) { this.album = album; }
	/**
	 * A null date stores null.
	 */
	public void setLastFmDate(Date date) { this.lastFmDate = doFormat(date); }
	public void setLastFmUrl(String url) { this.lastFmUrl = url; }
	
	public static String doFormat(Date d)
	{
		String r = null;
		if (d != null)
		{
			// A new formatter on each call, since SimpleDateFormat instances are not thread-safe
			// to share.
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
			r = formatter.format(d);
		}
		return r;
	}
	
	public static Date parse(String d)
	{
		Date r = null;
		if (d != null && !d.isEmpty())
		{
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
			try
			{
				// Text that does not parse leaves r null, which isRecent treats as not recent.
				r = formatter.parse(d);
			}
			catch (ParseException e)
			{
				// Do nothing, r already set to null
			}
		}
		return r;
	}
}
