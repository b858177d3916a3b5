package android.support.v7.media;

/**
 * Stand-in for mediarouter-v7's MediaRouteSelector (no registry serves mediarouter-v7): the route
 * categories a discovery asks for. No route exists here to be matched against them, so it keeps
 * none.
 */
public final class MediaRouteSelector {
	MediaRouteSelector() {
	}

	public static final class Builder {
		/**
		 * Ignores the category; mediarouter's Builder adds it.
		 */
		public Builder addControlCategory(String category) {
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector();
		}
	}
}
