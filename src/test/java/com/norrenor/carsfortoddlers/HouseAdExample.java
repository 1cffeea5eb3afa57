/*
 * A proxy listener prints the name of each call and, on onReceivedAd, swaps the received view into
 * ll_ad_wrapper in place of whatever the wrapper held. The wrapper is read right after
 * requestBannerAd returns, so the example relies on onReceivedAd arriving during that call. The
 * printed Intent is the one started by the tap on the house ad.
 */
package com.norrenor.carsfortoddlers;

import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdSize;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * The house ad, as the ads SDK's mediation shows it when its server names AdsManagerCustomAd (no
 * server can here): `mvn -q test -Dtest=HouseAdExample`. It starts the app, requests a wide banner,
 * puts the view it receives into ll_ad_wrapper, taps it and prints the Intent that the tap started.
 * An example, not a test: it asserts nothing.
 */
public class HouseAdExample extends AppTest {

	@Test
	public void showAndTapTheHouseAd() {
		MainListActivity activity = startMain().get();
		ViewGroup wrapper = activity.findViewById(R.id.ll_ad_wrapper);
		CustomEventBannerListener listener = (CustomEventBannerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CustomEventBannerListener.class }, (proxy, method, args) -> {
					System.out.println("listener: " + method.getName());
					if (method.getName().equals("onReceivedAd")) {
						// Clearing first makes the house ad the wrapper's only child, so
						// getChildAt(0) below finds it.
						wrapper.removeAllViews();
						wrapper.addView((View) args[0]);
					}
					return null;
				});

		new AdsManagerCustomAd().requestBannerAd(listener, activity, "house_ad", null, new AdSize(640, 50), null, null);
		View banner = wrapper.getChildAt(0);
		System.out.println("house ad in ll_ad_wrapper: " + banner + " holding " + ((ViewGroup) banner).getChildAt(0));

		banner.performClick();
		android.content.Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("the tap started: " + started + " for " + started.getData());
	}
}
