package com.selnenix.cartunes.host;

import com.selnenix.cartunes.CarTunesApp;

/**
 * The app as tests and the start command run it: CarTunesApp with the host's stand-ins installed
 * before its own setup binds or queries them.
 */
public class TestCarTunesApp extends CarTunesApp
{
	@Override
	public void onCreate()
	{
		BillingStandIn.install(this);
		MediaStoreStandIn.install();
		// Further stand-ins of the host are installed here, before super.onCreate().
		super.onCreate();
	}
}
