/*
 * Shows album art through the shared Universal Image Loader and queues remote cover-URL lookups by
 * artist and album. initImageLoader configures the loader once, but on every call it works out
 * again whether network downloads are allowed, from plugin ownership and a preference.
 * fetchUrlAndDisplay adds a listener to the queue, and processUrlDownloadQueue runs at most one
 * AlbumArtUrlDownloadTask at a time. When a task finishes, onDownloadedAlbumArtUrl hands the URL
 * to every queued listener with the same artist and album, frees the task slot and starts the next
 * lookup. The queue methods are synchronized on the manager instance.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AlbumArtManager
{
	/**
	 * Set by each initImageLoader call and checked again in fetchUrlAndDisplay, together with a
	 * fresh ownership check.
	 */
	private static boolean mRemoteArtLookupEnabled = false;
	/**
	 * Guards the one-time loader configuration, while the network flag below is updated on every
	 * call.
	 */
	private static boolean isInitialized = false;

	/**
	 * Volatile so the double-checked locking in getInstance never sees a partly built instance.
	 */
	private static volatile AlbumArtManager instance;

	/**
	 * Keyed by listener, so each listener has at most one pending lookup and a second request from
	 * it replaces the first. Many listeners may wait on the same album, and one download serves
	 * them all.
	 */
	HashMap<AlbumArtListener, AlbumArtUtils.AlbumSongIdWrapper> queue;
	CarTunesApp mContext;

	/**
	 * Non-null while a lookup runs, which keeps lookups to one at a time; cleared in
	 * onDownloadedAlbumArtUrl.
	 */
	AlbumArtUrlDownloadTask mAlbumArtUrlDownloadTask;
	
	/**
	 * Requests queued since the queue was last empty; compared with failsafeDownloadCounter in
	 * processUrlDownloadQueue.
	 */
	int failsafeAddCounter = 0;
	/**
	 * Lookup tasks started since the queue was last empty.
	 */
	int failsafeDownloadCounter = 0;

	public AlbumArtManager(CarTunesApp ctx)
	{
		// Runs before the queue exists, so the loader and database are ready before any request
		// can arrive.
		initImageLoader(ctx);
		queue = new HashMap<AlbumArtListener, AlbumArtUtils.AlbumSongIdWrapper>();
		mContext = ctx;
	}

	public static AlbumArtManager getInstance(Context ctx)
	{
		if (instance == null)
		{
			synchronized (AlbumArtManager.class)
			{
				if (instance == null)
				{
					// Holds whatever CarTunesApp.getApplication returns for the given context, not
					// the caller's context.
					instance = new AlbumArtManager(CarTunesApp.getApplication(ctx));
				}
			}
		}
		return instance;
	}

	public static void initImageLoader(Context context)
	{
		if (!isInitialized)
		{
        	AlbumArtDatabaseManager.getInstance(context); // initialize the database
        	isInitialized = true;
    		// Memory cache gets 18% of the app's available memory, with three worker threads at
    		// priority 3 (5 minus 2), taking tasks first in, first out.
    		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
    			.defaultDisplayImageOptions(getDefaultDisplayOptions().build())
    			.memoryCacheSizePercentage(18) // This applies to dynamic memory usage on the device
    			.threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2) // Value range is 1-10
        		.tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();

        	// Initialize ImageLoader with configuration.
        	ImageLoader.getInstance().init(config);
		}

		// Enable / Disable downloading album art from LastFM
		StoreCatalogDefinition.Plugin albumArtPlugin = StoreCatalogDefinition.Plugin.Album_Art_Download;
		// Runs on every call, so calling again after a purchase or a change in the preference
		// updates network access.
		if( BillingManager.isOwned(context, albumArtPlugin) )
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			mRemoteArtLookupEnabled = prefs.getBoolean(albumArtPlugin.getPrefKey(), albumArtPlugin.enabledByDefault());
		} else {
			mRemoteArtLookupEnabled = false;
		}
		// When lookups are off, the loader still serves local and cached URIs but refuses network
		// ones.
		ImageLoader.getInstance().denyNetworkDownloads(!mRemoteArtLookupEnabled);
	}

	public static DisplayImageOptions.Builder getDefaultDisplayOptions()
	{
		// Returns the builder, not built options, so callers can change fields; RGB_565 uses 2
		// bytes per pixel and has no alpha.
		return new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.delayBeforeLoading(40)
			.showImageOnLoading(R.drawable.default_album_art_small)
			.displayer(new FadeInBitmapDisplayer(1200))
			.bitmapConfig(Bitmap.Config.RGB_565);
	}
	
	public void clearMemoryCache()
	{
		ImageLoader.getInstance().clearMemoryCache();
		// Clears the disk cache as well as the memory cache.
		ImageLoader.getInstance().clearDiskCache();
	}
	
	public static void displayImageResourceSync(ImageView iv, int id)
	{
		// Cancelling first stops an earlier async load for this view from later replacing the
		// resource image.
		ImageLoader.getInstance().cancelDisplayTask(iv);
		iv.setImageResource(id);
	}
	
	public static void displayImageResourceAsync(ImageView iv, int id, DisplayImageOptions options)
	{
		ImageLoader.getInstance().cancelDisplayTask(iv);
		String artUri = "drawable://" + id;
		ImageLoader.getInstance().displayImage(artUri, iv, options);
	}

	public void displayDefault(ImageView iv)
	{
		// !! DO NOT USE FROM WITHIN getView() OF AN ADAPTER, OR THUMBNAIL WILL BE SET TO DEFAULT !!
		ImageLoader.getInstance().cancelDisplayTask(iv);
		// Uses the small default bitmap that AlbumArtUtils decodes once and keeps.
		iv.setImageBitmap(AlbumArtUtils.getArtworkIcon(mContext));
	}

	public void displayImage(ImageView iv, AlbumArtUtils.AlbumSongIdWrapper idWrapper, SimpleImageLoadingListener listener)
	{
		// Null options make the loader use the defaults set in initImageLoader.
		displayImage(iv, idWrapper, null, listener);
	}
	
	public void displayImage(ImageView iv, AlbumArtUtils.AlbumSongIdWrapper idWrapper, DisplayImageOptions options,
			SimpleImageLoadingListener listener)
	{
		if (idWrapper.artPath == null)
		{
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtManager.displayImage() [ImageView]: " + idWrapper);
		}
		// Drops any pending remote lookup keyed by this same listener object, so its queued
		// callback will not fire later.
		queue.remove(listener);
		String artUri = (idWrapper.artPath != null && !idWrapper.artPath.trim().isEmpty()) ?
					"file://" + idWrapper.artPath :
					idWrapper.artUrl;
		ImageLoader.getInstance().displayImage(artUri, iv, options, listener);
	}
	
	public void displayImage(ImageAware aware, AlbumArtUtils.AlbumSongIdWrapper idWrapper, DisplayImageOptions options,
			SimpleImageLoadingListener listener)
	{
		if (idWrapper.artPath == null)
		{
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtManager.displayImage() [ImageAware]: " + idWrapper);
		}
		queue.remove(listener);
		// Same choice of URI as the ImageView variant, for an ImageAware target.
		String artUri = (idWrapper.artPath != null && !idWrapper.artPath.trim().isEmpty()) ?
					"file://" + idWrapper.artPath :
					idWrapper.artUrl;
		ImageLoader.getInstance().displayImage(artUri, aware, options, listener);
	}

	/* START Logic to fetch album art cover */
	public synchronized void fetchUrlAndDisplay(AlbumArtListener listener, String artist, String album)
	{
		// Album must be non-empty, but artist may be null; ownership is checked again in case it
		// changed since initImageLoader ran.
		if (album != null && !album.isEmpty() && mRemoteArtLookupEnabled && BillingManager.isOwned(mContext, StoreCatalogDefinition.Plugin.Album_Art_Download))
		{
			failsafeAddCounter++;
			// The counter goes up even when this put replaces the listener's earlier entry.
			queue.put(listener, new AlbumArtUtils.AlbumSongIdWrapper(artist, album));
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtManager.fetchUrlAndDisplay(), Added artistName=%s, albumName=%s, failSafeAddCounter=%d, failsafeDownloadCounter=%d, queue size=%d",
						artist, album, failsafeAddCounter, failsafeDownloadCounter, queue.size());
			// Starts a task only if none is running; otherwise the entry waits for the current
			// task to finish.
			processUrlDownloadQueue();
		}
	}
	
	/**
	 * Called on the main thread from onPostExecute.
	 */
	protected synchronized void onDownloadedAlbumArtUrl(String artist, String album, URL url)
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtManager.onDownloadedAlbumArtUrl(): %s-%s, queue size=%d, downloaded url=%s",
				artist, album, queue.size(), url);
		// The artist may be null, as fetchUrlAndDisplay allows.
		if (album != null && !queue.isEmpty())
		{
			Iterator<Map.Entry<AlbumArtListener, AlbumArtUtils.AlbumSongIdWrapper>> it = queue.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<AlbumArtListener, AlbumArtUtils.AlbumSongIdWrapper> pairs = it.next();
				AlbumArtListener listener = pairs.getKey();
				AlbumArtUtils.AlbumSongIdWrapper idWrapper = pairs.getValue();
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtManager.onDownloadedAlbumArtUrl(): Checking queue item %s-%s", idWrapper.artistName, idWrapper.albumName);
				// A null url still removes the matching entries, with no callback.
				if (TextUtils.equals(artist, idWrapper.artistName) && album.equals(idWrapper.albumName))
				{
					// Artist is compared null-safely, album exactly; the entry goes through the
					// iterator so the loop can continue, and a null url drops the entry with no
					// callback.
					it.remove();
					if (url != null)
					{
						
						CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtManager.onDownloadedAlbumArtUrl(): Calling foundPathData with url=" + url);
						// Sets the URL on the queued wrapper, so the listener gets the same object
						// it queued; the callback runs while the manager's lock is held.
						idWrapper.artUrl = url.toString();
						listener.foundPathData(idWrapper);
					}
				}
			}
		}
		// Freed even if the album is null or nothing matched, so every finished task lets the next
		// one start.
		mAlbumArtUrlDownloadTask = null;
		processUrlDownloadQueue();
	}

	public synchronized void processUrlDownloadQueue()
	{
		if (mAlbumArtUrlDownloadTask == null && !queue.isEmpty())
		{
			Iterator<AlbumArtUtils.AlbumSongIdWrapper> it = queue.values().iterator();
			if (it != null)
			{
				failsafeDownloadCounter++;
				// Takes the first value in HashMap order, not the order requests arrived.
				AlbumArtUtils.AlbumSongIdWrapper idWrapper = it.next();
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtManager.processUrlDownloadQueue(): Downloading url for %s-%s, failsafeAddCounter=%d, failsafeDownloadCounter=%d, queue size=%d",
							idWrapper.artistName, idWrapper.albumName, failsafeAddCounter, failsafeDownloadCounter, queue.size());
				mAlbumArtUrlDownloadTask = new AlbumArtUrlDownloadTask(mContext, this, idWrapper.artistName, idWrapper.albumName);
				mAlbumArtUrlDownloadTask.execute();
			}
		}
		// With one queued entry whose result never matches: the first task gives counts 1 and 1,
		// the next gives a download count of 2, which is above 1, so the queue is cleared, though
		// that second task still runs.
		if (failsafeDownloadCounter > failsafeAddCounter)
		{
			CarTunesApp.log(CarTunesApp.LogLevel.ERROR, "******************* WARNING: Fail Safe Triggered!! *******************");
			queue.clear();
		}
		if (queue.isEmpty())
		{
			// Reset once the queue is empty, so the counts only compare requests and tasks within
			// one busy stretch.
			failsafeAddCounter = 0;
			failsafeDownloadCounter = 0;
		}
	}

	public synchronized void clearAllTasks()
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtManager.clearAllTasks()");
		queue.clear();
		// Stops the loader's display tasks; a running URL task still finishes and calls back into
		// an empty queue.
		ImageLoader.getInstance().stop();
	}
	/* END Logic for getting LastFM Album Art Cover Url */

	private class AlbumArtUrlDownloadTask extends AsyncTask<Void, Integer, URL>
	{
		private Context mContext;
		private AlbumArtManager mAlbumArtManager;
		
		private String mArtistName;
		private String mAlbumName;

		public AlbumArtUrlDownloadTask(Context ctx, AlbumArtManager aam, String artistName, String albumName)
		{
			mContext = ctx;
			mAlbumArtManager = aam;
			mArtistName = artistName;
			mAlbumName = albumName;
		}

		@Override
		protected URL doInBackground(Void... nothing)
		{
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AlbumArtUrlDownloadTask: Retrieving album art url for %s - %s", mArtistName, mAlbumName);
			// Runs off the main thread; besides returning the URL, it records the lookup in the
			// album-art database.
			return AlbumArtUtils.downloadRemoteArtworkUrl(mContext, mArtistName, mAlbumName);
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPostExecute(URL url)
		{
			// onPostExecute runs on the main thread and reports back only if the task was not
			// cancelled.
			if (!isCancelled())
			{
				mAlbumArtManager.onDownloadedAlbumArtUrl(mArtistName, mAlbumName, url);
			}
		}
	}
}
