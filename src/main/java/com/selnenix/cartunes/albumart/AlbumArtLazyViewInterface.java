package com.selnenix.cartunes.albumart;

import com.selnenix.cartunes.activities.MediaLibraryActivity;

/**
 * A view that can look up and show album art for a media item.
 */
public interface AlbumArtLazyViewInterface {
	/**
	 * Looks up art for one item whose song or album ids are already known.
	 */
	void setAlbumArt(MediaLibraryActivity.Type type, long id, AlbumArtUtils.AlbumSongIdWrapper artIdWrapper);

	/**
	 * Looks up art by media type and id alone.
	 */
	void setAlbumArt(MediaLibraryActivity.Type type, long id);
}
