package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

/**
 * Stand-in for mediarouter-v7's MediaRouteActionProvider: the menu item that opens the route
 * chooser. Like the real one it hides its item while no route matches its selector, which is
 * always the case here.
 */
public class MediaRouteActionProvider extends ActionProvider {
	private final MediaRouter mRouter;
	private MediaRouteSelector mSelector = new MediaRouteSelector.Builder().build();

	public MediaRouteActionProvider(Context context) {
		super(context);
		mRouter = MediaRouter.getInstance(context);
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		mSelector = selector;
		refreshVisibility();
	}

	@Override
	public View onCreateActionView() {
		// A blank View; mediarouter's provider gives a MediaRouteButton.
		return new View(getContext());
	}

	@Override
	public boolean overridesItemVisibility() {
		return true;
	}

	@Override
	public boolean isVisible() {
		return mRouter.isRouteAvailable(mSelector, 0);
	}
}
