package android.support.v7.media;

import android.content.Context;

/**
 * Stand-in for mediarouter-v7's MediaRouter (no registry serves mediarouter-v7). There is no cast
 * device here, so discovery never finds a route and never calls the callbacks that ask for one.
 */
public final class MediaRouter {
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

	private static MediaRouter sInstance;

	private MediaRouter() {
	}

	public static synchronized MediaRouter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	/**
	 * Keeps no callback; mediarouter registers it.
	 */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
	}

	public void removeCallback(Callback callback) {
	}

	/** True when a route matching the selector is known; none ever is here. */
	public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
		return false;
	}

	public abstract static class Callback {
	}
}
