package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Splunk Mint's crash reporter, which no package registry serves. It keeps the
 * session, the breadcrumbs and the exceptions in the local log instead of sending them.
 */
public final class Mint {
	private static final String TAG = "Mint";

	private Mint() {
	}

	/**
	 * Ignores apiKey, which real Mint uses.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getPackageName());
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		Log.d(TAG, breadcrumb);
	}

	public static void logException(Exception exception) {
		Log.e(TAG, "exception", exception);
	}
}
