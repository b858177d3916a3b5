package com.selnenix.cartunes.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

/**
 * Listener for the interstitial ad. It shows the ad as soon as it loads and records when one was
 * shown.
 */
public class InterstitialAdManager extends AdListener {
	// An ad is due after this many plays, and no sooner than this long after the last one.
	static final int INTERSTITIAL_PLAY_COUNT = 15;
	static final long INTERSTITIAL_INTERVAL_MS = 4 * 60 * 60 * 1000;

	InterstitialAd mInterstitial;
	Activity mActivity;
	public InterstitialAdManager(Activity activity) {
		mActivity = activity;
		mInterstitial = new InterstitialAd(activity);
		mInterstitial.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
		mInterstitial.setAdListener(this);
	}
	
	/**
	 * Loads an ad, shown by onAdLoaded, when one is due by the pacing prefs. Never when ad removal
	 * is owned.
	 */
	public void showIfNeeded() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		int playCount = preferences.getInt("interstitialPlayCount", 0);
		long lastTime = preferences.getLong("lastInterstitialTime", 0);
		if (!BillingManager.isOwned(mActivity, StoreCatalogDefinition.Plugin.Ad_Removal)
				&& playCount >= INTERSTITIAL_PLAY_COUNT
				&& System.currentTimeMillis() - lastTime >= INTERSTITIAL_INTERVAL_MS) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager: Requesting interstitial ad");
			mInterstitial.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
		}
	}
	
	@Override
	public void onAdLoaded() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdLoaded");
		mInterstitial.show();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdFailedToLoad");
	}
	
	@Override
	public void onAdOpened() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdOpened");

		// Opening an ad stamps lastInterstitialTime and resets interstitialPlayCount to 0. These
		// two values are the pacing state for the next interstitial.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.mActivity);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putLong("lastInterstitialTime", System.currentTimeMillis());
		prefEditor.putInt("interstitialPlayCount", 0);
		prefEditor.commit();
	}
	
	@Override
	public void onAdClosed() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdClosed");
	}
	
	@Override
	public void onAdLeftApplication() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdLeftApplication");
	}
		
	/**
	 * Counts one play toward the next interstitial. Users who own ad removal are skipped, and
	 * their stored count does not change.
	 */
	public static void updatePlayCount(Context context) {
		if (!BillingManager.isOwned(context, StoreCatalogDefinition.Plugin.Ad_Removal)) { 
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			int playCount = preferences.getInt("interstitialPlayCount", 0);
			playCount++;
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.updatePlayCount=" + playCount);
			SharedPreferences.Editor prefEditor = preferences.edit();
			prefEditor.putInt("interstitialPlayCount", playCount);		
			// commit writes synchronously, so the updated count is stored before this method
			// returns.
			prefEditor.commit();
		}
	}
}
