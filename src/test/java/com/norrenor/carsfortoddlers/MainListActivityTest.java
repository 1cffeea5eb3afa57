/*
 * Runs MainListActivity under Robolectric with a shadow that replaces the AdView's pause, resume
 * and destroy with recorders; instrumentedPackages lets Robolectric apply that shadow to the ads
 * SDK's classes. The tests cover the vehicle list and what a tap starts, the Remote Config
 * defaults and screen view seen at start, the banner and its life cycle, activity results, the
 * rate menu item, the hours value of events, and the crash handler. Analytics are checked through
 * the log under the GoogleAnalytics tag.
 */
package com.norrenor.carsfortoddlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = MainListActivityTest.ShadowAdView.class, instrumentedPackages = "com.google.android.gms.ads")
public class MainListActivityTest extends AppTest {

	private static final long HOUR = 60 * 60 * 1000;

	/**
	 * Records the life-cycle calls that reach the AdView (AdView's own final methods hand them to
	 * its superclass BaseAdView); its loading stays the real SDK's.
	 */
	@Implements(className = "com.google.android.gms.ads.BaseAdView")
	public static class ShadowAdView extends ShadowViewGroup {
		/**
		 * There is one list per shadow, so one per AdView, and Shadow.extract returns the shadow
		 * that holds it.
		 */
		final List<String> calls = new ArrayList<>();

		@Implementation
		protected void pause() {
			calls.add("pause");
		}

		@Implementation
		protected void resume() {
			calls.add("resume");
		}

		@Implementation
		protected void destroy() {
			calls.add("destroy");
		}
	}

	/**
	 * The same preferences file that ActivityInitializer and FeedbackHelper use.
	 */
	private static SharedPreferences preferences() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	@Test
	public void startListsTheVehiclesWithRemoteConfigDefaultsAndAScreenView() {
		MainListActivity activity = startMain().get();

		ListView list = activity.findViewById(android.R.id.list);
		// One row per vehicle, 28 in all; the first and last names pin the order of the arrays.
		assertEquals(28, list.getAdapter().getCount());
		ViewGroup firstRow = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("Car", ((TextView) firstRow.findViewById(R.id.tv_vehicle_name)).getText().toString());
		assertNotNull(((ImageView) firstRow.findViewById(R.id.iv_vehicle_thumb)).getDrawable());
		ViewGroup lastRow = (ViewGroup) list.getAdapter().getView(27, null, list);
		assertEquals("Fighter jet", ((TextView) lastRow.findViewById(R.id.tv_vehicle_name)).getText().toString());

		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		// No config is fetched here, so these are the XML defaults, readable as soon as the start
		// returns.
		assertEquals("true", remoteConfig.getString("admob_ad_show"));
		assertEquals("ca-app-pub-3940256099942544/6300978111", remoteConfig.getString("admob_ad_unit_id_main_screen"));
		assertEquals(3, remoteConfig.getLong("feedback_wait_days_since_first_run"));
		assertEquals(5, remoteConfig.getLong("feedback_wait_launches_since_first_run"));

		assertTrue(log("GoogleAnalytics").contains("hit for UA-00000000-1: {type=screenview}"));
	}

	@Test
	public void tappingARowOpensThatVehicle() {
		// Row 3 is tapped; the position travels as an extra next to the full arrays, which the
		// display activity indexes with it.
		Intent intent = tapRow(startMain().get(), 3);

		assertEquals(VehicleDisplayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("position", -1));
		assertEquals(R.string.formula_1_car, intent.getIntArrayExtra("vehicleNameIDs")[3]);
		for (String key : new String[] { "vehicleImageIDs", "backgroundImageIDs", "alternativeBackgroundImageIDs",
				"backgroundNearImageIDs", "vehicleSoundIDs", "vehicleNameVoiceIDs" }) {
			// Every array extra has one entry per vehicle, 28 in all.
			assertEquals(key, 28, intent.getIntArrayExtra(key).length);
		}
		assertEquals(28, intent.getFloatArrayExtra("vehicleYPosPercent").length);
	}

	@Test
	public void bannerLoadsDespiteThePlayServicesResultAndFollowsTheActivity() {
		ActivityController<MainListActivity> controller = startMain();

		ViewGroup wrapper = controller.get().findViewById(R.id.ll_ad_wrapper);
		assertEquals(1, wrapper.getChildCount());
		AdView adView = (AdView) wrapper.getChildAt(0);
		assertEquals("ca-app-pub-3940256099942544/6300978111", adView.getAdUnitId());
		assertTrue(adView.isLoading());
		// no Play Store here: SERVICE_INVALID (9) is logged and the banner loads all the same
		assertTrue(log("GoogleAnalytics").contains("action=Availability_Check, label=Unsuccessful 9"));

		List<String> calls = ((ShadowAdView) Shadow.extract(adView)).calls;
		assertEquals("the start resumes it", List.of("resume"), calls);
		// Traced: pause, resume, pause and destroy each reach the AdView once and stop does not,
		// which after the start's resume gives the list below.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(List.of("resume", "pause", "resume", "pause", "destroy"), calls);
	}

	@Test
	public void noBannerWithoutANetwork() {
		Context context = RuntimeEnvironment.getApplication();
		// BannerAdHelper.shouldShowAds returns false for a null active network, and the test
		// expects no AdView in the wrapper.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertEquals(0, ((ViewGroup) startMain().get().findViewById(R.id.ll_ad_wrapper)).getChildCount());
	}

	@Test
	public void cancelledPlayServicesUpdateShowsAToast() {
		MainListActivity activity = startMain().get();

		// RESULT_CANCELED is 0, the number logged after Didnt_Update.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);

		assertEquals(activity.getString(R.string.msg_open_the_app_again), ShadowToast.getTextOfLatestToast());
		assertTrue(log("GoogleAnalytics").contains("label=Didnt_Update 0"));
	}

	@Test
	public void rateItemShowsOnlyWhenFeedbackIsDueAndOpensTheFeedback() {
		RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		// On this first start the first-run time is now and the count is 1, short of 3 days and 5
		// launches.
		startMain().get().onCreateOptionsMenu(menu);
		assertNull("first run: not due", menu.findItem(R.id.action_rate));

		// the defaults ask for 3 days and 5 launches
		preferences().edit().putLong("installed_at", System.currentTimeMillis() - 3 * 24 * HOUR).putInt("launch_count", 4).apply();
		// This start adds one launch to the stored 4, making 5, with 3 days passed, so both
		// thresholds are met.
		MainListActivity activity = startMain().get();
		menu = new RoboMenu(RuntimeEnvironment.getApplication());
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_rate));

		// true means the activity handled the item itself.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_rate)));
		assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eventValueIsTheHoursSinceInstallWhenThatIsInThePast() {
		MainListActivity activity = startMain().get();

		preferences().edit().putLong("installed_at", System.currentTimeMillis() - 5 * HOUR - 60000).apply();
		// Five hours and one minute back truncates to 5 whole hours; RESULT_OK is -1, the number
		// logged after Did_Update.
		activity.onActivityResult(1001, Activity.RESULT_OK, null);
		assertTrue(log("GoogleAnalytics").contains("label=Did_Update -1, value=5}"));

		preferences().edit().putLong("installed_at", System.currentTimeMillis() + HOUR).apply();
		// A first-run time in the future gives value -1, as a missing one does below; the result
		// code is logged as passed in.
		activity.onActivityResult(1001, 7, null);
		assertTrue(log("GoogleAnalytics").contains("label=Did_Update 7, value=-1}"));

		preferences().edit().remove("installed_at").apply();
		activity.onActivityResult(1001, 8, null);
		assertTrue(log("GoogleAnalytics").contains("label=Did_Update 8, value=-1}"));
	}

	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Set before startMain, so the crash handler installed during the start keeps this handler
		// as the one to hand on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.set(throwable));
		try {
			startMain();
			IllegalStateException crash = new IllegalStateException("crash");
			Thread thread = new Thread(() -> {
				throw crash;
			}, "worker");
			thread.start();
			// join returns only after the thread has died, and the default handler runs before
			// that.
			thread.join();

			assertSame(crash, handedOn.get());
			assertTrue(log("CrashHandler").contains("Uncaught exception in thread worker"));
			// The log entry holds the very throwable object that was thrown.
			assertSame(crash, ShadowLog.getLogsForTag("CrashHandler").get(0).throwable);
		} finally {
			// Restores the JVM-wide default handler so that later tests run with the one they had
			// before.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
