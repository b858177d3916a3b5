package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's MediaRouter (no registry serves mediarouter-v7). There is no cast
 * device here, so discovery never finds a route: it only keeps the callbacks that ask for one.
 */
public final class MediaRouter {
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

	private static MediaRouter sInstance;

	private final List<Callback> mCallbacks = new ArrayList<>();
	private final List<MediaRouteSelector> mSelectors = new ArrayList<>();

	private MediaRouter() {
	}

	public static synchronized MediaRouter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		removeCallback(callback);
		mCallbacks.add(callback);
		mSelectors.add(selector);
	}

	public void removeCallback(Callback callback) {
		int index = mCallbacks.indexOf(callback);
		if (index >= 0) {
			mCallbacks.remove(index);
			mSelectors.remove(index);
		}
	}

	/** True when a route matching the selector is known; none ever is here. */
	public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
		return false;
	}

	public abstract static class Callback {
	}
}
