package com.selnenix.cartunes.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

/**
 * Shows a banner ad, or the replacement view when the ad removal plugin is owned or the ad fails
 * to load. Exactly one of the two views is visible after setAdVisibility.
 */
public class BannerAdManager extends AdListener {
	View mAdReplacementView; 
	AdView mAdView;
	public BannerAdManager(View adView, View adReplacementView) {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager: created");
		// The view passed in must be an AdView, or this cast throws.
		this.mAdView = (AdView)adView;
		this.mAdReplacementView = adReplacementView;	
		this.mAdView.setAdListener(this);
	}
	
	public void start() {
		// If ad removal is owned, no ad request is made.
		if (BillingManager.isOwned(mAdView.getContext(), StoreCatalogDefinition.Plugin.Ad_Removal)) {
			setAdVisibility(false);
		} else {	
			setAdVisibility(true);
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager: Requesting banner ad");
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("C3A819E967BDB754CC555D0C7AB0BE03")
					.addTestDevice("BC9FE250BB75925C262174E473D03804")
					.addTestDevice("8A5AC72A1DAD5E2A27E094F0D252B8A8")
					.addTestDevice("5216F539E44F8A656EE8EF491166B4B0")
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.build();
			// Load results come back through the AdListener callbacks below only if this object is
			// registered as the AdView's listener.
			mAdView.loadAd(adRequest);		
		}
	}
	
	public void destroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
	}
	
	@Override
	public void onAdLoaded() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdLoaded");
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdFailedToLoad");
		// When loading fails, the replacement view is shown so the slot is not left blank.
		setAdVisibility(false);
	}
	
	@Override
	public void onAdOpened() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdOpened");
	}
	
	@Override
	public void onAdClosed() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdClosed");
	}
	
	@Override
	public void onAdLeftApplication() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdLeftApplication");
	}
	
	public void setAdVisibility(boolean isAdVisible) {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.setAdVisibility=" + isAdVisible);
	
		// Each view is null-checked on its own, so either one may be absent.
		if (mAdView != null) {
			mAdView.setVisibility( isAdVisible ? View.VISIBLE : View.GONE);
		}
		if (mAdReplacementView != null) {
			mAdReplacementView.setVisibility( !isAdVisible ? View.VISIBLE : View.GONE);
		}
	}

}
