package com.google.firebase;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's app registry (no served firebase-common fits support 25). Firebase sets
 * up its default app in the app's main process only; this answers the same way: the default app
 * in the process named after the package, none in any other process.
 */
public class FirebaseApp {
	private FirebaseApp() {
	}

	public static List<FirebaseApp> getApps(Context context) {
		List<FirebaseApp> apps = new ArrayList<>();
		if (context.getPackageName().equals(processName(context))) {
			// New object per call; Firebase returns the same registered instances.
			apps.add(new FirebaseApp());
		}
		return apps;
	}

	private static String processName(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == Process.myPid()) {
					return info.processName;
				}
			}
		}
		// The running processes are not known: this is the app's own process.
		return context.getPackageName();
	}
}
