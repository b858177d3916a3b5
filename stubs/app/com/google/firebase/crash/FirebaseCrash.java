package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting (firebase-crash, no longer served). Log lines and reports
 * go to the local log instead of a crash server.
 */
public final class FirebaseCrash {
	private static final String TAG = "FirebaseCrash";

	private FirebaseCrash() {
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void report(Throwable throwable) {
		Log.e(TAG, "report", throwable);
	}
}
