/*
 * Base callback that a lookup drives to put album art into a view. Subclasses supply the context
 * and the ImageView, and the lookup calls foundPathData, foundMultiplePathData or
 * cachedUrlNotFound with what it found. As a SimpleImageLoadingListener it is also passed to
 * AlbumArtManager to hear about image loads. A custom image set through setDefaultAlbumArt is used
 * both while loading and when no art exists.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public abstract class AlbumArtListener extends SimpleImageLoadingListener {

	/**
	 * 0 until setDefaultAlbumArt is called; only values above 0 count as a custom image.
	 */
	private int mCustomDefaultImage;
	private DisplayImageOptions mDisplayOptions;

	// only used for asynctask, not for getting the imageView
	private AsyncTask mAsyncTask;

	public abstract Context getContext();

	public abstract ImageView getImageView();

	public ImageAware getImageAware() {
		return null;
	}

	public void showDefaultArt() {
		showMultipleAlbums(false);

		if (mCustomDefaultImage > 0) {
			AlbumArtManager.getInstance(getContext());
			AlbumArtManager.displayImageResourceSync(getImageView(), mCustomDefaultImage);
		} else {
			AlbumArtManager.getInstance(getContext()).displayDefault(getImageView());
		}
	}

	public void setDefaultAlbumArt(int imageResource) {
		mCustomDefaultImage = imageResource;

		DisplayImageOptions.Builder builder = AlbumArtManager.getDefaultDisplayOptions();
		builder.showImageOnLoading(imageResource);
		mDisplayOptions = builder.build();
	}

	public void foundPathData(AlbumArtUtils.AlbumSongIdWrapper artIdWrapper) {
		if (artIdWrapper != null && artIdWrapper.hasAlbumArtLocation()) {
			showMultipleAlbums(false);

			if (getImageView() != null) {
				// mDisplayOptions stays null unless setDefaultAlbumArt was called first.
				AlbumArtManager.getInstance(getContext()).displayImage(getImageView(), artIdWrapper, mDisplayOptions, this);
			} else {
				// Without an ImageView, the image goes to getImageAware, which returns null unless
				// a subclass overrides it.
				AlbumArtManager.getInstance(getContext()).displayImage(getImageAware(), artIdWrapper, mDisplayOptions, this);
			}
		} else {
			// show default local drawable
			showDefaultArt();
		}
	};

	public void showMultipleAlbums(boolean isShowMultiple) {

	}

	public void foundMultiplePathData(AlbumArtUtils.AlbumSongIdWrapper[] artIdWrapper) {

	}

	public void cachedUrlNotFound(String artist, String album) {
		AlbumArtManager.getInstance(getContext()).fetchUrlAndDisplay(this, artist, album);
		// The default art stays on screen while the URL is fetched.
		showDefaultArt();
	}

	public void setAsyncTask(AsyncTask asyncTask) {
		mAsyncTask = asyncTask;
	}

	public void cancelAsyncTask() {
		if (mAsyncTask != null) {
			// Passing false lets a task that is already running finish rather than interrupting
			// its thread.
			mAsyncTask.cancel(false);
		}
	}
}
