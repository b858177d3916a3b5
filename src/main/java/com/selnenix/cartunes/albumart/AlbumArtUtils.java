/*
 * Builds media-store album-art URIs, keeps default placeholder bitmaps, and loads cover art
 * synchronously. getArtworkSync tries local content URIs through the image loader first, then a
 * remote Last.fm cover URL fetched over HTTP. downloadRemoteArtworkUrl is shared with the
 * manager's background task and records each lookup, hit or miss, in the album-art database with
 * the current date. AlbumSongIdWrapper carries ids, names and the resolved path or URL between
 * these steps.
 */
package com.selnenix.cartunes.albumart;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.LastFmPlugin;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class AlbumArtUtils
{
	/**
	 * Base media-store album-art URI; getAlbumArtUri appends an album id, so 42 gives
	 * .../albumart/42.
	 */
	private final static Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	
	/**
	 * The default bitmaps are decoded on first use and then kept in static fields for the life of
	 * the process.
	 */
	private static Bitmap defaultArtworkIcon;
	private static Bitmap defaultArtworkLarge;
	private static Bitmap defaultRemoteViewsArt;
	
	public static Uri getAlbumArtUri(long albumid)
	{
		return ContentUris.withAppendedId(sArtworkUri, albumid);
	}
	
	public static String getTrackArtPath(long songid)
	{
		return "content://media/external/audio/media/" + songid + "/albumart";
	}

	public static Uri getTrackArtUri(long songid)
	{
		return Uri.parse(getTrackArtPath(songid));
	}

	public static Bitmap getArtworkIcon(Context ctx)
	{
		if (defaultArtworkIcon == null)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			defaultArtworkIcon = BitmapFactory.decodeResource(ctx.getResources(),
						R.drawable.default_album_art_small, opts);
		}
		return defaultArtworkIcon;
	}
	
	public static Bitmap getDefaultRemoteViewsArt(Context ctx)
	{
		if (defaultRemoteViewsArt == null)
		{
			Bitmap largeArt = getDefaultArtworkLarge(ctx);
			// Scaled from the large default to the remote-views height, then kept.
			defaultRemoteViewsArt = scaleForRemoteViews(ctx, largeArt);
		}
		return defaultRemoteViewsArt;
	}

	public static Bitmap getDefaultArtworkLarge(Context ctx)
	{
		if (defaultArtworkLarge == null)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			defaultArtworkLarge = BitmapFactory.decodeResource(ctx.getResources(),
						R.drawable.default_album_art_large, opts);
		}
		return defaultArtworkLarge;
	}

	public static Bitmap scaleForRemoteViews(Context ctx, Bitmap bitmap)
	{
		int remoteHeight = getRemoteViewsArtHeight(ctx);
		// Keeps the aspect ratio: a 500x400 bitmap at density 2.0 gets height 192 and width
		// 500*192/400 = 240; the double stops integer division from truncating early.
		int remoteWidth = (int)((bitmap.getWidth() * (double)remoteHeight) / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, remoteWidth, remoteHeight, true);
	}

	public static int getRemoteViewsArtHeight(Context ctx)
	{
		final float scale = ctx.getResources().getDisplayMetrics().density;
		final float dpHeight = 96.0f;
		// 96 dp in pixels, so density 1.5 gives 144.
		return (int)(dpHeight * scale);
	}

	public static Bitmap getArtworkSync(Context ctx, AlbumSongIdWrapper idWrapper)
	{
		// Remote art is tried only when local art gives null; that path does network I/O and
		// blocks the caller.
		Bitmap b = AlbumArtUtils.getLocalArtworkSync(ctx, idWrapper);
		if (b == null)
		{
			b = AlbumArtUtils.getRemoteArtworkSync(ctx, idWrapper);
		}
		return b;
	}

	public static Bitmap getLocalArtworkSync(Context ctx, AlbumSongIdWrapper idWrapper)
	{
		Bitmap b = null;
		if (idWrapper != null)
		{		
			// Make sure the image loader is initialized
			AlbumArtManager.initImageLoader(ctx);

			// Initializing first also updates the network flag; a wrapper made from artist and
			// album alone has both ids at -1, so it finds no local art.
			if (idWrapper.albumid < 0 && idWrapper.songid >= 0)
			{
				// Local art path
				String artPath = AlbumArtUtils.getTrackArtPath(idWrapper.songid);
				b = ImageLoader.getInstance().loadImageSync(artPath);
			}
			else if (idWrapper.albumid >= 0)
			{
				// Local art uri
				Uri artUri = AlbumArtUtils.getAlbumArtUri(idWrapper.albumid);
				b = ImageLoader.getInstance().loadImageSync(artUri.toString());
				// Falls back to per-track art when the album URI gives nothing.
				if (b == null && idWrapper.songid >= 0)
				{
					// If still not found, try to get track art
					String artPath = AlbumArtUtils.getTrackArtPath(idWrapper.songid);
					b = ImageLoader.getInstance().loadImageSync(artPath);
				}
			}
		}
		return b;
	}
	
	public static Bitmap getRemoteArtworkSync(Context ctx, AlbumSongIdWrapper idWrapper)
	{
		Bitmap b = null;
		if (idWrapper != null)
		{
			// This also writes a lookup row to the database.
			URL url = downloadRemoteArtworkUrl(ctx, idWrapper.artistName, idWrapper.albumName);
			if (url != null)
			{
				HttpURLConnection conn = null;
				// Any IOException leaves b null, and decodeStream also gives null for data it
				// cannot decode, so callers just see no art.
				try
				{
					conn = (HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					conn.setUseCaches(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					b = BitmapFactory.decodeStream(is, null, opts);
					is.close();
				}
				catch (IOException e)
				{
				}
				finally
				{
					if (conn != null)
					{
						// Disconnects on success and on failure alike.
						conn.disconnect();
					}
				}
			}
		}

		return b;
	}

	public static URL downloadRemoteArtworkUrl(Context ctx, String artistName, String albumName)
	{
		URL url = null;
		try
		{
			url = LastFmPlugin.getArtworkURL(ctx, artistName, albumName);
			// A found URL is stored with today's date; a NoResultsFoundException stores a null
			// URL, so misses are recorded too.
			if (url != null)
			{
				// Log this album art lookup to make sure we don't ask for it again for a while
				AlbumArtDatabaseManager.getInstance(ctx).addAlbumArtRow(artistName, albumName, new Date(), url.toString());
			}
		}
		catch (LastFmPlugin.NoResultsFoundException e)
		{
			// Log this album art lookup to make sure we don't ask for it again for a while, but it's a no lookup
			AlbumArtDatabaseManager.getInstance(ctx).addAlbumArtRow(artistName, albumName, new Date(), null);
		}
		// Only NoResultsFoundException is caught here; in that case url stays null and null is
		// returned.
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtUtils.downloadRemoteArtworkUrl() Retrieved LastFM URL: album=%s, artist=%s, url=%s", albumName, artistName, url);
		return url;
	}

	/**
	 * Ids of -1 mean unknown; artPath and artUrl are filled in later, the manager setting artUrl
	 * when a lookup succeeds.
	 */
	public static class AlbumSongIdWrapper
	{
		public long songid;
		public long albumid;
		public String artistName;
		public String albumName;
		
		public String artPath;
		public String artUrl;
		
		public AlbumSongIdWrapper(long aid, long sid, String artist, String album)
		{
			albumid = aid;
			songid = sid;
			artistName = artist;
			albumName = album;
		}
		
		public AlbumSongIdWrapper(String artist, String album)
		{
			albumid = -1;
			songid = -1;
			artistName = artist;
			albumName = album;
		}
		
		public boolean hasAlbumArtLocation()
		{
			// True if either location is non-blank.
			return ((artPath != null && !artPath.trim().isEmpty()) ||
						(artUrl != null && !artUrl.trim().isEmpty()));			
		}
		
		@Override
		public String toString()
		{
			String value = "";
			if (artistName != null)
			{
				value += "Artist=" + artistName + ", ";
			}
			if (albumName != null)
			{
				value += "Album=" + albumName + ", ";
			}
			value += "albumid=" + albumid + ", songid=" + songid + ", artPath=" + artPath + ", artUrl=" + artUrl;
			return value;
		}
		
		@Override
		public boolean equals(Object other)
		{
			boolean r = false;
			if (other != null && AlbumSongIdWrapper.class.isInstance(other))
			{
				AlbumSongIdWrapper idWrapper = (AlbumSongIdWrapper)other;
				// Compares all six fields, so two wrappers for the same album stop being equal
				// once only one has its artUrl set.
				if (albumid == idWrapper.albumid &&
					songid == idWrapper.songid &&
					areEquals(artistName, idWrapper.artistName) &&
					areEquals(albumName, idWrapper.albumName) &&
					areEquals(artPath, idWrapper.artPath) &&
					areEquals(artUrl, idWrapper.artUrl))
				{
					r = true;
				}
			}
			return r;
		}
		
		private boolean areEquals(String s1, String s2)
		{
			// Null-safe: two nulls are equal, and null never equals a string.
			return (s1 == null && s2 == null) || (s1 != null && s2 != null && s1.equals(s2));
		}
	}
}
