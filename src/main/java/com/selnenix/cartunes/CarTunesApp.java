/*
 * Sets up app-wide services when the process starts and offers static helpers used across the app.
 * On create it starts crash reporting, theming, ads, widgets, plugins and billing, in that order.
 * When Firebase has no apps for the process, all of that is skipped, the manager fields stay null
 * and their getters return null. The static helpers cover preferences, logging to logcat and the
 * crash reporters, themed toasts, alert dialogs, system bar settings, and opening social, email
 * and store links. Toasts read the ThemeManager singleton, so they only get theme styling after
 * ThemeManager.create has run.
 */
package com.selnenix.cartunes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crash.FirebaseCrash;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.remotecontrol.WidgetManager;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.themes.ThemeManager;
import com.splunk.mint.Mint;

import java.util.List;

public class CarTunesApp extends Application {

	public static final String TAG = "CarTunes";
	public static final int VIBRATE_TIME = 250;

	public static boolean sStoreVisitedFlag = false;
	/**
	 * These three managers are set only in mainProcessInitialization and stay null when that step
	 * is skipped.
	 */
	private WidgetManager mWidgetManager;
	private BillingManager mBillingManager;
	private PluginManager mPluginManager;

	// For debugging purposes.
	public static enum LogLevel {
		VERBOSE,
		DEBUG,
		INFO,
		WARN,
		ERROR;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Only initialize when Firebase has been set up for this process.
		if(!FirebaseApp.getApps(this).isEmpty()) {
			mainProcessInitialization();
		}
	}

	private void mainProcessInitialization() {
		// Crash reporting starts first so that failures in the later setup steps can be reported.
		// ThemeManager is created before any themed toast can be shown.
		startBugTracker(this);
		ThemeManager.create(this);

		updateVersion();

		String adMobAppId = getString(R.string.adMobAppId);
		MobileAds.initialize(getApplicationContext(), adMobAppId);

		mWidgetManager = new WidgetManager(this);
		mPluginManager = new PluginManager(this);
		// BillingManager takes the PluginManager, so the plugin manager must be constructed first.
		mBillingManager = new BillingManager(this, mPluginManager);
		// Connect to billing right away.
		mBillingManager.connect(true);
	}

	private void updateVersion() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Migrate the old transition type value.
		String transitionType = preferences.getString("transition_type", "");
		// Only the exact stored value "Normal" is rewritten. A missing key reads as "" and is left
		// alone. commit() writes synchronously on the calling thread.
		if("Normal".equals(transitionType)) {
			preferences.edit().putString("transition_type", "Crossfade").commit();
		}
	}

	public WidgetManager getWidgetManager() {
		return mWidgetManager;
	}

	public BillingManager getBillingManager() {
		return mBillingManager;
	}

	public PluginManager getPluginManager() {
		return mPluginManager;
	}

	/**
	 * Uses a private preferences file named after the package. This is a different store from the
	 * default shared preferences read by updateVersion and hideSystemUI, so keys written here are
	 * not visible there.
	 */
	public static int getPref(Context context, String name, int def) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
		return prefs.getInt(name, def);
	}
	/**
	 * commit() blocks until the value is written, so later reads on any thread see it.
	 */
	public static void setPref(Context context, String name, int value) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(name, value);
		ed.commit();
	}
	public static String getPref(Context context, String name, String def) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
		return prefs.getString(name, def);
	}
	public static void setPref(Context context, String name, String value) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(name, value);
		ed.commit();
	}

	/**
	 * Delegates to the Throwable overload with a null throwable, which the Log methods accept.
	 */
	public static void log(LogLevel level, String output) {
        log(level, output, (Throwable) null);
    }

    /**
     * Only INFO, WARN and ERROR reach logcat. VERBOSE and DEBUG are dropped there, but every level
     * is still left as a Mint breadcrumb and a Firebase crash log entry.
     */
    public static void log(LogLevel level, String output, Throwable t) {
        if(LogLevel.INFO.equals(level)) {
            Log.i(TAG, output, t);
        } else if(LogLevel.ERROR.equals(level)) {
            Log.e(TAG, output, t);
        } else if(LogLevel.WARN.equals(level)) {
            Log.w(TAG, output, t);
        }
		Mint.leaveBreadcrumb(output);
        FirebaseCrash.log(output);
    }

	/**
	 * output is used as a format string, so it must match args. For example, log(WARN, "%d items",
	 * 3) logs "3 items". A call whose only extra argument is a Throwable resolves to the Throwable
	 * overload instead of this one.
	 */
	public static void log(LogLevel logLevel, String output, Object... args) {
		log(logLevel, String.format(output, args), (Throwable) null);
	}

	public static void startBugTracker(Context context) {
		Mint.initAndStartSession(context, "YOUR_MINT_API_KEY");
	}

	/**
	 * Sends the exception to both Mint and Firebase crash reporting without writing it to logcat.
	 */
	public static void sendException(Exception e) {
		Mint.logException(e);
        FirebaseCrash.report(e);
	}

	/**
	 * Throws ClassCastException if the application context is not a CarTunesApp.
	 */
	public static CarTunesApp getApplication(Context context) {
		return (CarTunesApp) context.getApplicationContext();
	}

	/**
	 * Goes through showBackgroundToast, so this can be called off the main thread, unlike the
	 * static showToast overloads.
	 */
	public void showToast(int resid) {
		CarTunesApp.showBackgroundToast(this, resid);
	}

	public static void showToast(final Context context, int stringResId) {
		String message = context.getString(stringResId);
		showToast(context, message);
	}

	/**
	 * Must run on a thread with a Looper, normally the main thread, because it constructs a Toast
	 * directly.
	 */
	public static void showToast(final Context context, String message) {
		// Build the inflated layout of the toast.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customToastLayout = inflater.inflate(R.layout.custom_toast, null);
		TextView text = (TextView) customToastLayout.findViewById(R.id.textView);
		text.setText(message);

		// Get theme tint for custom layout.
		ThemeManager themeManager = ThemeManager.getInstance();
		// ThemeManager is null until create has run. In that case the custom_toast layout keeps
		// its own styling.
		if(themeManager != null) {
			themeManager.setToastTintedBackground(customToastLayout);

			// Update the display values based on theme.
			Integer drawableId = themeManager.getThemeResourceValue(R.attr.toastInnerBackground);
			Integer textColorId = themeManager.getThemeColorValue(R.attr.toastTextColor);

			// A null value means the theme gives no value for the attribute, so the layout's own
			// background or text color stays.
			if(drawableId != null) {
				text.setBackgroundResource(drawableId);
			}
			if(textColorId != null) {
				text.setTextColor(textColorId);
			}
		}

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(customToastLayout);
		toast.show();
	}

	/**
	 * Shows a toast on the main thread, so it can be called from any thread.
	 * @param context
	 * @param msgid
	 */
	public static void showBackgroundToast(final Context context, final int msgid) {
		Handler toastHandler = new Handler(Looper.getMainLooper());
		toastHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Exceptions are reported instead of thrown, because an uncaught exception in
					// a posted Runnable would crash the main thread.
					CarTunesApp.showToast(context, msgid);
				} catch (Exception e) {
					sendException(e);
				}
			}
		});
	}

	/**
	 * Resolves both string resources on the activity, then delegates to the String overload.
	 */
	public static void showMessage(final Activity activity, int titleResourceId, int msgResourceId) {

		String title = activity.getString(titleResourceId);
		String msg = activity.getString(msgResourceId);
		CarTunesApp.showMessage(activity, title, msg);
	}

	public static void showMessage(final Activity activity, String title, String message) {
		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// The positive button only dismisses the dialog; nothing is reported back to the caller.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	public static void showHtmlMessage(final Activity activity, int titleResourceId, String text) {

		String title = activity.getString(titleResourceId);

		int padding = (int) activity.getResources().getDimension(R.dimen.dialog_padding);

		final TextView textView = new TextView(activity);
		textView.setPadding(padding, padding, padding, padding);
		textView.setTextSize(18);

        // text is parsed as HTML, so links in it become spans, and the movement method below makes
        // them tappable.
        textView.setText(Html.fromHtml(text));


		textView.setMovementMethod(LinkMovementMethod.getInstance());

		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

		alertDialog.setTitle(title);
		alertDialog.setView(textView);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();

		// A failure here is reported rather than thrown, so the dialog that is already shown stays
		// up.
		try {
			((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception ex) {
			sendException(ex);
		}
	}

	public static void showMessageMinVersion(Activity activity, String versionStr, int version) {
		String title = activity.getString(R.string.title);
		String msg = activity.getString(R.string.required_android_version, versionStr);
		CarTunesApp.showMessage(activity, title, msg);
	}

	public static void hideSystemUI(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		String systemBarSettings = preferences.getString("systemBarSettings", "dim");
		if(systemBarSettings == null || systemBarSettings.isEmpty()) {
			systemBarSettings = "dim";
		}
		View decorView = activity.getWindow().getDecorView();

        // Traced cases: "immersive" on KitKat or later hides the navigation and status bars in
        // sticky mode. "immersive" on ICS to pre-KitKat devices, and any value other than "normal"
        // (such as the default "dim"), only dims the bars. "normal" clears all flags. Before ICS,
        // any value other than "normal" leaves the flags unchanged.
        if("immersive".equals(systemBarSettings) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if(!"normal".equals(systemBarSettings) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if("normal".equals(systemBarSettings)) {
            decorView.setSystemUiVisibility(0);
        }

		// Defaults to true, so the screen stays on unless the user turned it off. The flag is
		// cleared explicitly so that a previous setting does not linger on the window.
		boolean keepScreenOn = preferences.getBoolean("keepScreenOn", true);
		if(keepScreenOn) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public static void openTwitter(Context context) {
		Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleStudio"));
		try {
			// getPackageInfo throws NameNotFoundException when the app is absent, which keeps the
			// web URL. If the app is installed but disabled, the web URL is kept as well.
			PackageInfo twitterInfo = context.getPackageManager().getPackageInfo("com.twitter.android", 0);
			if(twitterInfo.applicationInfo.enabled) {
				twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleStudio"));
			}
		} catch(PackageManager.NameNotFoundException nnfe) {
			// NOOP - normal http is the default and it's already loaded.
		}
		context.startActivity(twitterIntent);
	}

	public static void openFacebook(Context context) {
		Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleStudio"));
		try {
			// Same rule as openTwitter: the app URI is used only when the Facebook app is
			// installed and enabled.
			PackageInfo facebookInfo = context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			if(facebookInfo.applicationInfo.enabled) {
				facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
			}
		} catch(PackageManager.NameNotFoundException nnfe) {
			// NOOP - normal http is the default and it's already loaded.
		}
		context.startActivity(facebookIntent);
	}

	public static void openSupportEmail(Context context) {
		// Uses ACTION_VIEW with a mailto URI. startActivity throws ActivityNotFoundException if no
		// installed app handles it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse("mailto:contact@examplestudio.example?subject=Car Tunes Support");
		intent.setData(data);
		context.startActivity(intent);
	}


	public static void openStorePage(Context context) {
		openStorePage(context, context.getPackageName());
	}
	/**
	 * Opens app page in store.
	 * @param context
	 * @param packageName - package name of app in store
	 */
	public static void openStorePage(Context context, String packageName) {
		String playStorePackage = "com.android.vending";
		// The market URI is tried first, and its handler list is searched only for the Play Store
		// package.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

		boolean marketFound = false;

		// find all applications able to handle our playStoreIntent
		final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent,
				0);
		// Only the first matching handler is launched, then the loop breaks. Other apps that also
		// handle market URIs are never chosen.
		for (ResolveInfo otherApp : otherApps) {

			// look for Google Play application
			if (otherApp.activityInfo.applicationInfo.packageName
					.equals(playStorePackage)) {

				ActivityInfo otherAppActivity = otherApp.activityInfo;
				ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name
						);
				// make sure it does NOT open in the stack of your activity
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// this make sure only the Google Play app is allowed to
				// intercept the intent
				intent.setComponent(componentName);
				context.startActivity(intent);
				marketFound = true;
				break;

			}
		}

		// if GooglePlay not installed on device, send regular http link
		if (!marketFound) {
			// Fallback when no Play Store handler is found: the web store page for the same
			// package ID.
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			context.startActivity(webIntent);
		}
	}

	public static void showRatePrompt(final Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(R.string.rate_prompt_title);

		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogContent = inflater.inflate(R.layout.rate_app_prompt, null);
		final CheckBox reminderCheckbox = (CheckBox) dialogContent.findViewById(R.id.reminderCheckbox);

		TextView textView = (TextView) dialogContent.findViewById(R.id.text);
		textView.setClickable(true);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		alert.setView(dialogContent);

		// Opens this app's store page and writes no preference, so blockRatePrompt is left
		// unchanged.
		alert.setPositiveButton(R.string.rate_prompt_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				openStorePage(context);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

				SharedPreferences.Editor editor = preferences.edit();
				// A ticked reminder box stores false and an unticked one stores true. For example,
				// leaving the box unticked and tapping dismiss writes blockRatePrompt=true.
				// apply() writes asynchronously, unlike the commit() calls elsewhere in this
				// class.
				editor.putBoolean("blockRatePrompt", !reminderCheckbox.isChecked());
				editor.apply();

				dialog.dismiss();
			}
		});

		alert.show();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		boolean isInstalled;
		try {
			// Presence is detected by exception, where NameNotFoundException means not installed.
			// A disabled app still counts as installed here, unlike the enabled check in
			// openTwitter.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}
}
