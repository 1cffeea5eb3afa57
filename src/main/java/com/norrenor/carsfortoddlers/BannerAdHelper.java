/*
 * Wraps one banner AdView for an activity. shouldShowAds checks the connection, and loadBanner
 * creates the view, adds it to a wrapper layout and starts a request. pause, resume and destroy
 * pass the activity's life cycle on to the view. Until loadBanner runs, adView is null and those
 * three do nothing, so the activity may call them whether or not a banner was loaded.
 */
package com.norrenor.carsfortoddlers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Puts a banner AdView of the Mobile Ads SDK into an activity's layout and hands the activity's
 * pause, resume and destroy on to it.
 */
public class BannerAdHelper {

	// whether this build shows banner ads at all
	private static final boolean AD_ENABLED = true;

	private final Activity activity;
	private AdView adView = null;

	public BannerAdHelper(Activity activity) {
		this.activity = activity;
	}

	public static boolean isAdEnabled() {
		return AD_ENABLED;
	}

	/**
	 * A banner can only load online, so one should show only while the device has a connection.
	 */
	public boolean shouldShowAds() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and the null check turns that
		// case into false.
		return networkInfo != null && networkInfo.isConnected();
	}

	public void loadBanner(int wrapperViewId, String adUnitId) {
		adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(adUnitId);
		((ViewGroup) activity.findViewById(wrapperViewId)).addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	public void pause() {
		if (adView != null)
			adView.pause();
	}

	public void resume() {
		if (adView != null)
			adView.resume();
	}

	public void destroy() {
		if (adView != null)
			adView.destroy();
	}
}
