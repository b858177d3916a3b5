package com.selnenix.cartunes.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

/**
 * Listener for the interstitial ad. It shows the ad as soon as it loads and records when one was
 * shown.
 */
public class InterstitialAdManager extends AdListener {
	InterstitialAd mInterstitial;
	Activity mActivity;
	public InterstitialAdManager(Activity activity) {
	}
	
	public void showIfNeeded() {
	}
	
	@Override
	public void onAdLoaded() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdLoaded");
		// mInterstitial is never assigned in this class, so this call depends on the field being
		// set before the ad loads.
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
