package android.support.v7.media;

/**
 * Stand-in for mediarouter-v7's MediaControlIntent (no registry serves mediarouter-v7): the route
 * categories that MediaRouterManager asks for.
 */
public final class MediaControlIntent {
	public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";

	private MediaControlIntent() {
	}
}
