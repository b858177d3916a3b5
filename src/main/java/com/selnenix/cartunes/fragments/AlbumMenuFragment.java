package com.selnenix.cartunes.fragments;

import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

/**
 * Headless fragment that holds the popup menu actions for an album row: those of an artist row,
 * over the album's tracks. The host must implement MediaPlayerConnection.ServiceControllerHolder.
 */
public class AlbumMenuFragment extends ArtistMenuFragment {

	public static AlbumMenuFragment newInstance(AppCompatActivity activity)
	{
		return add(activity, new AlbumMenuFragment());
	}

	@Override
	String getIdColumn()
	{
		// Tracks are picked by album id, so the artist actions act on one album.
		return MediaStore.Audio.Media.ALBUM_ID;
	}
}
