package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's MediaRouteSelector: the route categories a discovery asks for.
 */
public final class MediaRouteSelector {
	private final List<String> mControlCategories;

	MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = Collections.unmodifiableList(controlCategories);
	}

	public List<String> getControlCategories() {
		return mControlCategories;
	}

	public static final class Builder {
		private final List<String> mCategories = new ArrayList<>();

		public Builder addControlCategory(String category) {
			if (!mCategories.contains(category)) {
				mCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<>(mCategories));
		}
	}
}
