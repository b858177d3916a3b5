/*
 * Listens for external storage eject and mount broadcasts and acts on the running playback engine:
 * the queue is cleared on eject, and the saved state is reloaded on mount when nothing is playing.
 * The receiver is registered in the constructor and must be removed with destroy(); the card id is
 * read at construction and refreshed on each such mount.
 */
package com.selnenix.cartunes.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.MusicUtils;

public class ExternalStorageManager {

	Context mContext = null;
	int mCardId;
	BroadcastReceiver mUnmountReceiver = null;

	public ExternalStorageManager(Context context) {
		mContext = context;
		mCardId = MusicUtils.getCardId(context);
		registerExternalStorageListener();
	}

	public void destroy() {
		if (mUnmountReceiver != null) {
			mContext.unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
	}
	
	public int getCardId() {
		return mCardId;
	}

	private void registerExternalStorageListener() {
		// The null check keeps a second call from registering a second receiver.
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					MediaPlaybackEngine engine = MediaPlaybackEngine.getInstance();
					// With no engine instance, the broadcast is ignored.
					if (engine != null) {
						String action = intent.getAction();
						if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
							engine.getController().clearQueue(false);
						} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
							// If something is playing, don't interrupt
							// playback. Otherwise, reload the last state for the newly mounted device.
							if (engine.getPlayState().isPlaying() == false) {
								// The card id is refreshed before the reload; reload failures are
								// only logged.
								mCardId = MusicUtils.getCardId(mContext);
								try {
									engine.reloadState();
								} catch (Exception e) {
									CarTunesApp.log(LogLevel.ERROR, "", e);
								}
							}
						}
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media mount and eject intents carry a file: URI for the mount point, and a filter
			// without a data scheme would not match them.
			iFilter.addDataScheme("file");
			mContext.registerReceiver(mUnmountReceiver, iFilter);
		}
	}
}
