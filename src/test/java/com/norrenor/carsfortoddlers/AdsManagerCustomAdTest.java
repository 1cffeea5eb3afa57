/*
 * Tests the house banner by calling requestBannerAd directly, as mediation would, with a proxy
 * listener that records the name of every call. The activity is started once per test and then
 * reused, so calls collects the calls of every request made within a test. The picture checks read
 * the bitmap of the ImageView that is the banner's first child.
 */
package com.norrenor.carsfortoddlers;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.ads.AdSize;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AdsManagerCustomAdTest extends AppTest {

	private final List<String> calls = new ArrayList<>();
	private View received;
	private MainListActivity activity;

	/** Requests the house ad as the ads SDK's mediation would, with a listener that records its calls. */
	private View requestBanner(int width, int height) {
		if (activity == null)
			activity = startMain().get();
		// Proxy implements the listener interface without a class: every method ends up in this
		// handler and returns null, which suits the listener's void methods.
		CustomEventBannerListener listener = (CustomEventBannerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CustomEventBannerListener.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					if (method.getName().equals("onReceivedAd"))
						received = (View) args[0];
					return null;
				});
		new AdsManagerCustomAd().requestBannerAd(listener, activity, "house", null, new AdSize(width, height), null, null);
		return received;
	}

	private static BitmapDrawable picture(View banner) {
		return (BitmapDrawable) ((ImageView) ((ViewGroup) banner).getChildAt(0)).getDrawable();
	}

	@Test
	public void aWideShortBannerGetsTheWidePictureAnyOtherTheLast() {
		View wide = requestBanner(640, 50);
		assertEquals(List.of("onReceivedAd"), calls);
		// Only the 640 by 50 request gets the wide picture, decoded at 640 by 100; the other two
		// requests, 320 by 50 and 640 by 100, both get a picture 250 high.
		assertEquals(640, picture(wide).getBitmap().getWidth());
		assertEquals(100, picture(wide).getBitmap().getHeight());

		assertEquals(250, picture(requestBanner(320, 50)).getBitmap().getHeight());
		assertEquals(250, picture(requestBanner(640, 100)).getBitmap().getHeight());
	}

	@Test
	public void tapReportsItAndOpensTheStoreAppElseTheStorePage() {
		requestBanner(640, 50).performClick();
		assertEquals(List.of("onReceivedAd", "onClick", "onPresentScreen", "onLeaveApplication"), calls);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.norrenor.carsfortoddlers"), market.getData());

		Uri storePage = Uri.parse("http://play.google.com/store/apps/details?id=com.norrenor.carsfortoddlers");
		// The market intent no longer resolves, so the second tap must fall back to the store
		// page.
		onlyABrowserOpens(storePage);
		requestBanner(640, 50).performClick();
		assertEquals(storePage, shadowOf(activity).getNextStartedActivity().getData());
	}
}
