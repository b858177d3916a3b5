/*
 * Single ImageView that looks up and shows album art through AlbumArtLookupManager, either from a
 * known album or song wrapper or from a media type and id. It remembers the last request of each
 * kind, so repeating that request starts no new lookup. Its default image is used when no art is
 * found and also replaces a recycled bitmap while drawing. That default can be swapped for the
 * theme's accent image.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.themes.ThemeManager;

/**
 * Shows album art on screen based on type of data shown
 */
public class AlbumArtLazyView extends ImageView implements AlbumArtLazyViewInterface {
	private Context mApplicationContext;

	/**
	 * Resource drawn in place of a recycled bitmap; useThemeAccentImage changes it.
	 */
	private int mDefaultDrawableRes;

	private AlbumArtUtils.AlbumSongIdWrapper mPrevSongIdWrapper;
	private MediaLibraryActivity.Type mPrevType;
	private long mPrevId;

	AlbumArtListener mAlbumArtLookupListener = new AlbumArtListener() {

		@Override
		public Context getContext() {
			return mApplicationContext;
		}

		@Override
		public ImageView getImageView() {
			return AlbumArtLazyView.this;
		}
	};

	public AlbumArtLazyView(Context context) {
		super(context);
		init();
	}

	public AlbumArtLazyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlbumArtLazyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mApplicationContext = getContext().getApplicationContext();

		mDefaultDrawableRes = R.drawable.default_album_art_small;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
			if (bitmapDrawable != null) {
				Bitmap bitmap = bitmapDrawable.getBitmap();
				// Drawing a recycled bitmap throws, so the default resource is set before
				// super.onDraw draws.
				if (bitmap != null && bitmap.isRecycled()) {
					setImageResource(mDefaultDrawableRes);
				}
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public void setAlbumArt(MediaLibraryActivity.Type type, long id, AlbumArtUtils.AlbumSongIdWrapper artIdWrapper) {
		if (artIdWrapper == null) {
			mAlbumArtLookupListener.showDefaultArt();
			// Clears both earlier requests, so the next one is looked up again.
			mPrevSongIdWrapper = null;
			mPrevType = null;
		} else if (mPrevSongIdWrapper == null || !mPrevSongIdWrapper.equals(artIdWrapper)) {
			AlbumArtLookupManager.getInstance(getContext()).findAlbumArt(type, id, artIdWrapper, mAlbumArtLookupListener);
			mPrevSongIdWrapper = artIdWrapper;
			mPrevType = null;
			// -1 fails the mPrevId >= 0 test, so the next type-and-id call always starts a lookup.
			mPrevId = -1;
		}
	}

	@Override
	public void setAlbumArt(MediaLibraryActivity.Type type, long id) {
		// Negative ids never count as repeats, so they always start a lookup.
		if (mPrevType != null && mPrevId >= 0 && mPrevType.equals(type) && mPrevId == id) {
			// A repeat of the same type and id keeps the art shown or being looked up.
		} else {
			AlbumArtLookupManager.getInstance(getContext()).findAlbumArt(type, id, mAlbumArtLookupListener);
			mPrevSongIdWrapper = null;
			mPrevType = type;
			mPrevId = id;
		}
	}

	public void useThemeAccentImage() {
		ThemeManager themeManager = ThemeManager.getInstance();
		if (themeManager != null) {
			Integer themeAccentImage = themeManager.getThemeResourceValue(R.attr.themeAccentImage);
			if (themeAccentImage != null) {
				mDefaultDrawableRes = themeAccentImage;
				// Also sets the loading placeholder and the art shown when nothing is found.
				mAlbumArtLookupListener.setDefaultAlbumArt(themeAccentImage);
			}
		}
	}
}
