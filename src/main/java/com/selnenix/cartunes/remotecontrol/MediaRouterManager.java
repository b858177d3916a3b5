/*
 * Wraps the support-library MediaRouter to discover live-audio routes. onCreate must run first,
 * since it builds the router, selector and callback that the other methods use. onStart registers
 * the callback with active discovery and onStop removes it, so the two are meant to be called in
 * pairs. addMenuItem gives the same selector to the menu's route button so it lists matching
 * routes.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;

import com.selnenix.cartunes.R;

public class MediaRouterManager
{
    Context mContext;
	MediaRouter mMediaRouter;
	MediaRouteSelector mSelector;
	MediaRouter.Callback mMediaRouterCallback;

	public MediaRouterManager(Context context)
	{
		mContext = context;
	}

	public void onCreate()
	{
		mMediaRouter = MediaRouter.getInstance(mContext);
		mSelector = new MediaRouteSelector.Builder()
		                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
		                .build();
		mMediaRouterCallback = new MyCallback();
	}
	
	public void onStart()
	{
		// CALLBACK_FLAG_REQUEST_DISCOVERY makes the router scan actively while the callback is
		// registered, so scanning lasts only from onStart until onStop.
		mMediaRouter.addCallback(mSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}
	
	public void onStop()
	{
		mMediaRouter.removeCallback(mMediaRouterCallback);
	}
	
	/**
	 * attaches the route selector to the media route menu item
	 */
	public void addMenuItem(Menu menu)
	{
		// Requires the menu to already contain media_route_menu_item backed by a
		// MediaRouteActionProvider, since the provider is cast and used directly.
		MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
		MediaRouteActionProvider mediaRouteActionProvider =
	            (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
		
		// Set the MediaRouteActionProvider selector for device discovery.
	    mediaRouteActionProvider.setRouteSelector(mSelector);
	}

	/**
	 * Overrides no route events; it exists so there is a callback to register with the discovery
	 * request.
	 */
	private final class MyCallback extends MediaRouter.Callback
	{
	}
}
