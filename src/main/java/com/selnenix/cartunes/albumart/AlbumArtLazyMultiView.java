/*
 * Shows either one album cover or a grid of up to four covers in the same frame, inflated from
 * album_art_multiple. setAlbumArt hands the request to AlbumArtLookupManager with
 * mAlbumArtLookupListener, which switches between the single image and the grid and loads each
 * cover through AlbumArtManager. When only two or three covers are found, the two loading
 * listeners copy the first and second covers into the empty fourth and third slots, using
 * mMultiArtCount to know which slots are empty.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows album art on screen based on type of data shown
 */
public class AlbumArtLazyMultiView extends FrameLayout implements AlbumArtLazyViewInterface {
	private Context mApplicationContext;

	private ImageView mSingleAlbumArt;
	private ViewGroup mMultipleAlbums;
	private ImageView mAlbumArt1;
	private ImageView mAlbumArt2;
	private ImageView mAlbumArt3;
	private ImageView mAlbumArt4;

	/**
	 * Number of grid slots filled by their own covers in the current lookup, from 2 to 4; the
	 * loading listeners read it to decide whether to fill a spare slot.
	 */
	private int mMultiArtCount;

	SimpleImageLoadingListener mImageLoadingListener1 = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// With 2 or 3 covers, slot 4 has no cover of its own, so the first cover is shown
			// there too.
			if (mMultiArtCount < 4) {
				mAlbumArt4.setImageBitmap(loadedImage);
			}
		};
	};
	SimpleImageLoadingListener mImageLoadingListener2 = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// With only 2 covers, slot 3 is empty and takes the second cover.
			if (mMultiArtCount < 3) {
				mAlbumArt3.setImageBitmap(loadedImage);
			}
		};
	};

	AlbumArtListener mAlbumArtLookupListener = new AlbumArtListener() {

		@Override
		public Context getContext() {
			return mApplicationContext;
		}

		@Override
		public ImageView getImageView() {
			return mSingleAlbumArt;
		}

		@Override
		public void showMultipleAlbums(boolean isShowMultiple) {
			if (isShowMultiple) {
				mSingleAlbumArt.setVisibility(View.GONE);
				mMultipleAlbums.setVisibility(View.VISIBLE);
			} else {
				mSingleAlbumArt.setVisibility(View.VISIBLE);
				mMultipleAlbums.setVisibility(View.GONE);
			}
		};

		@Override
		public void foundMultiplePathData(AlbumArtUtils.AlbumSongIdWrapper[] artIdWrappers) {
			if (artIdWrappers == null || artIdWrappers.length == 0) {
				showDefaultArt();
			} else if (artIdWrappers.length == 1) {
				foundPathData(artIdWrappers[0]);
			} else {
				// we have at least 2 to show
				showMultipleAlbums(true);
				// Starts at 2 and is raised only for each extra non-null cover; for example, 3
				// wrappers with a non-null third give 3, so only listener 1 copies into slot 4.
				mMultiArtCount = 2;

				if (artIdWrappers.length >= 1) {
					if (artIdWrappers[0] != null) {
						// getContext here is the listener's own method, so AlbumArtManager
						// receives the application context.
						AlbumArtManager.getInstance(getContext()).displayImage(mAlbumArt1, artIdWrappers[0], mImageLoadingListener1);
					}
				}
				if (artIdWrappers.length >= 2) {
					if (artIdWrappers[1] != null) {
						AlbumArtManager.getInstance(getContext()).displayImage(mAlbumArt2, artIdWrappers[1], mImageLoadingListener2);
					}
				}
				if (artIdWrappers.length >= 3) {
					if (artIdWrappers[2] != null) {
						// Covers 3 and 4 load with no listener; only the first two covers are
						// copied into spare slots.
						AlbumArtManager.getInstance(getContext()).displayImage(mAlbumArt3, artIdWrappers[2], null);
						mMultiArtCount = 3;
					}
				}
				if (artIdWrappers.length >= 4) {
					if (artIdWrappers[3] != null) {
						AlbumArtManager.getInstance(getContext()).displayImage(mAlbumArt4, artIdWrappers[3], null);
						mMultiArtCount = 4;
					}
				}

			}
		};
	};

	public AlbumArtLazyMultiView(Context context) {
		super(context);
		init();
	}

	public AlbumArtLazyMultiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlbumArtLazyMultiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mApplicationContext = getContext().getApplicationContext();

		// Inflates into this frame, so the lookups below find the child views by id.
		inflate(getContext(), R.layout.album_art_multiple, this);

		mSingleAlbumArt = (ImageView) findViewById(R.id.single_art);
		mMultipleAlbums = (ViewGroup) findViewById(R.id.multiple_albums);
		mAlbumArt1 = (ImageView) findViewById(R.id.albumartA);
		mAlbumArt2 = (ImageView) findViewById(R.id.albumartB);
		mAlbumArt3 = (ImageView) findViewById(R.id.albumartC);
		mAlbumArt4 = (ImageView) findViewById(R.id.albumartD);
	}

	@Override
	public void setAlbumArt(MediaLibraryActivity.Type type, long id, AlbumArtUtils.AlbumSongIdWrapper artIdWrapper) {
		// A null wrapper starts no lookup and leaves the current image as it is.
		if (artIdWrapper != null) {
			AlbumArtLookupManager.getInstance(getContext()).findAlbumArt(type, id, artIdWrapper, mAlbumArtLookupListener);
		}
	}

	@Override
	public void setAlbumArt(MediaLibraryActivity.Type type, long id) {
		AlbumArtLookupManager.getInstance(getContext()).findAlbumArt(type, id, mAlbumArtLookupListener);
	}
}
