/*
 * Runs the home screen: a list fragment built from vehicle names and thumbnails, and, when an item
 * is tapped, a display activity that gets the tapped position plus every per-vehicle resource
 * array. onCreate sets up crash handling, analytics and remote config before it builds the list.
 * It then uses remote config to decide whether to start the ad SDK and load a banner, and a Play
 * services check can block that load. The banner helper made there is paused, resumed and
 * destroyed from the matching lifecycle callbacks, and onResume repeats the services check.
 * Analytics events go through trackEvent, which shares the tracker field with onResume.
 */
package com.norrenor.carsfortoddlers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import lib.appkit.helpers.FeedbackHelper;
import lib.appkit.helpers.RemoteConfigHelper;
import lib.startup.core.ActivityInitializer;

public class MainListActivity extends AppCompatActivity
		implements VehicleListFragment.OnListItemClickListener
{
	/**
	 * Reassigned on every onResume and trackEvent call, so it holds whichever tracker
	 * AnalyticsTrackers returned most recently.
	 */
	private Tracker analyticsTracker;
	/**
	 * Assigned in onCreate; onCreateOptionsMenu reads it too, so the menu depends on onCreate
	 * having run first.
	 */
	private FirebaseRemoteConfig remoteConfig;
	
	/**
	 * Stays null when ads are turned off or when the activity is recreated from saved state,
	 * because onCreate returns before creating it; every lifecycle callback checks for null before
	 * using it.
	 */
	private BannerAdHelper adManager = null;
	
	private void showUpdateDialog(int errorCode)
	{
		// The value of -1 makes trackEvent send the hours since install instead.
		trackEvent("GooglePlayServices", "Update", "Show_Update_Request_Dialog", -1);
		// Request code 1001 is the same value onActivityResult tests for, so the dialog's outcome
		// is routed back there.
		GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1001).show();
	}
	
	private boolean checkPlayServices()
	{
		boolean canContiue = true;
		
		// When this resource flag is false, nothing is queried and the method returns true.
		if(getResources().getBoolean(R.bool.gps_check_ver_ask_update))
		{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if(resultCode != ConnectionResult.SUCCESS)
			{
				trackEvent("GooglePlayServices", "Availability_Check", "Unsuccessful " + resultCode, -1);
				canContiue = true;
				// Only the update-required code can block the caller; any other failure code is
				// logged and the method still returns true, so ads go ahead.
				if(resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
				{
					// A recoverable error shows the update dialog and keeps the activity open; the
					// user's choice arrives later in onActivityResult.
					if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
					{
						trackEvent("GooglePlayServices", "Version", getPlayServicesVersion(), -1);
						showUpdateDialog(resultCode);
						canContiue = false;
					}
					else
					{
						// An unrecoverable error tells the user the device is unsupported and
						// closes the activity.
						String message = getString(R.string.msg_device_not_supported);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						finish();
						canContiue = false;
					}
				}
			}
			else
			{
				trackEvent("GooglePlayServices", "Availability_Check", "Succesful", -1);
			}
		}
		
		return canContiue;
	}
	
	private String getPlayServicesVersion()
	{
		// Returns the installed services package's versionName, "Not found" when the package is
		// missing, or an empty result when the lookup yields no info.
		String version = "Not found";
		try
		{
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
			if(packageInfo != null)
			{
				version = packageInfo.versionName;
			}
			else
			{
				version = "";
			}
		}
		catch(PackageManager.NameNotFoundException nnfe)
		{
			// The version stays "Not found".
		}
		return version;
	}
	
	private void openFeedback()
	{
		Intent intent = new Intent(this, FeedbackActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	
	/**
	 * The display activity gets the position and all eight per-vehicle arrays, so it can look up
	 * the tapped vehicle by index; thumbnails are left out because only the list shows them.
	 */
	@Override
	public void onListItemClick(int position)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putIntArray("vehicleNameIDs", vehicleNameIds);
		bundle.putIntArray("vehicleImageIDs", vehicleImageIds);
		bundle.putIntArray("backgroundImageIDs", backgroundImageIds);
		bundle.putIntArray("alternativeBackgroundImageIDs", alternativeBackgroundImageIds);
		bundle.putIntArray("backgroundNearImageIDs", backgroundNearImageIds);
		bundle.putFloatArray("vehicleYPosPercent", vehicleYPosPercents);
		bundle.putIntArray("vehicleSoundIDs", vehicleSoundIds);
		bundle.putIntArray("vehicleNameVoiceIDs", vehicleNameVoiceIds);
		
		Intent intent = new Intent(this, VehicleDisplayActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Matches the request code passed to the update dialog in showUpdateDialog; any other
		// request goes to the superclass.
		if(requestCode == 1001)//PLAY_SERVICE_UPDATE_REQUEST
		{
			// A cancelled update only shows a toast and logs the event; nothing is retried, so the
			// user has to reopen the app.
			if(resultCode == RESULT_CANCELED)
			{
				Toast.makeText(this, getString(R.string.msg_open_the_app_again), Toast.LENGTH_SHORT).show();
				trackEvent("GooglePlayServices", "Update", "Didnt_Update " + resultCode, -1);
			}
			else
			{
				trackEvent("GooglePlayServices", "Update", "Did_Update " + resultCode, -1);
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Crash handling and both analytics systems start before any layout or tracking, so
		// failures and events from the rest of onCreate are covered.
		ActivityInitializer.initialize(this);
		CrashHandler.install();
		AnalyticsTrackers.initialize(this.getApplication());
		FirebaseAnalytics.getInstance(this);
		
		getWindow().setBackgroundDrawableResource(R.color.color_background_window);
		
		setContentView(R.layout.activity_main_list);
		
		remoteConfig = FirebaseRemoteConfig.getInstance();
		// Registers the defaults from XML, so the getString calls below and in onCreateOptionsMenu
		// have values even before a fetch.
		RemoteConfigHelper.initialize(this, remoteConfig, R.xml.remote_config_defaults);
		
		// On recreation the fragment manager restores the list fragment itself, so adding it again
		// would stack a duplicate; returning here also skips all ad setup.
		if(savedInstanceState != null)
		{
			return;
		}
		
		VehicleListFragment vehicleListFragment = new VehicleListFragment();
		Bundle arguments = new Bundle();
		// The list only needs names and thumbnails; the position it reports back indexes the same
		// order used by every array below.
		arguments.putIntArray("vehicleNameIDs", vehicleNameIds);
		arguments.putIntArray("vehicleImageThumbIDs", vehicleThumbIds);
		vehicleListFragment.setArguments(arguments);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.fragment_container, vehicleListFragment);
		fragmentTransaction.commit();
		
		// Ads are shown unless the remote config explicitly says "false".
		boolean showAdds = true;
		String adShowConfig = remoteConfig.getString("admob_ad_show");
		// Any other value, such as "yes" or "1", leaves ads on; only a case-insensitive "true" or
		// "false" is parsed.
		if(adShowConfig.equalsIgnoreCase("true") || adShowConfig.equalsIgnoreCase("false"))
		{
			showAdds = Boolean.parseBoolean(adShowConfig);
		}
		
		if(showAdds)
		{
			// The app id comes from remote config, so the ad SDK is started only when ads are on.
			MobileAds.initialize(getApplicationContext(), remoteConfig.getString("admob_app_id"));
		}
		
		if(showAdds)
		{
			adManager = new BannerAdHelper(this);
			// A banner loads only if the helper allows ads and the services check passes;
			// otherwise the helper still exists and is paused and destroyed later.
			if(BannerAdHelper.isAdEnabled() && adManager.shouldShowAds())
			{
				if(checkPlayServices())
				{
					String adUnitId = remoteConfig.getString("admob_ad_unit_id_main_screen");
					adManager.loadBanner(R.id.ll_ad_wrapper, adUnitId);
				}
			}
		}
		
		// Set the volume to appropriate level depending on whether audio is played in the activity or not.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		if(getResources().getBoolean(R.bool.show_menu))
		{
			// Both wait settings are parsed from remote config strings, and a non-numeric value
			// throws NumberFormatException here.
			int daysAfterFirstRun = Integer.parseInt(remoteConfig.getString("feedback_wait_days_since_first_run"));
			int launchCountAfterFirstRun = Integer.parseInt(remoteConfig.getString("feedback_wait_launches_since_first_run"));
			// The menu is inflated only when the resource flag is set and feedback is due;
			// otherwise the action bar gets no items from here.
			if(FeedbackHelper.isFeedbackDue(this.getApplicationContext(), daysAfterFirstRun, launchCountAfterFirstRun))
			{
				menuInflater.inflate(R.menu.menu_common, menu);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		if(adManager != null)
		{
			adManager.destroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the rate action is handled here; every other item falls through to the superclass.
		switch(item.getItemId())
		{
			case R.id.action_rate:
				openFeedback();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		// The banner is paused before the superclass call, so it stops while the activity is still
		// in a valid state.
		if(adManager != null)
		{
			adManager.pause();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(adManager != null)
		{
			// Resume goes through the same gates as the first load, so a failed services check
			// leaves the banner paused.
			if(BannerAdHelper.isAdEnabled() && adManager.shouldShowAds())
			{
				if(checkPlayServices())
				{
					adManager.resume();
				}
			}
		}
		
		// Each resume sends one screen-view hit and refreshes the shared tracker field.
		analyticsTracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
		analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	
	// A negative value is replaced by the hours passed since installation, when known.
	private void trackEvent(String category, String action, String label, long value)
	{
		// The install time comes from the "installed_at" preference; if it is missing (-1) or
		// later than now, the negative value is sent unchanged.
		if(value < 0)
		{
			SharedPreferences pref = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
			long installedAtTimeStamp = pref.getLong("installed_at", -1);
			long timeStamp = System.currentTimeMillis();
			
			if(installedAtTimeStamp >= 0 && installedAtTimeStamp < timeStamp)
			{
				// Integer division truncates to whole hours: 10,800,000 ms since install gives 3,
				// and 5,399,999 ms gives 1.
				long hoursSinceInstalled = (timeStamp - installedAtTimeStamp) / (1000 * 60 * 60);
				value = hoursSinceInstalled;
			}
		}
		
		analyticsTracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
		
		analyticsTracker.send(
				new HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action)
						.setLabel(label)
						.setValue(value)
						.build());
	}
	
	
	/**
	 * The arrays below are parallel: entry i in each one describes the same vehicle, so adding or
	 * reordering a vehicle means editing every array at the same index; each has 28 entries.
	 */
	private static final int[] vehicleNameIds =
			{
					R.string.car,
					R.string.limousine,
					R.string.taxi,
					R.string.formula_1_car,
					R.string.van,
					R.string.bus,
					R.string.school_bus,
					R.string.semi_truck,
					R.string.dump_truck,
					R.string.tractor,
					R.string.bulldozer,
					R.string.loader,
					R.string.excavator,
					R.string.truck_crane,
					R.string.forklift,
					R.string.tank,
					R.string.fire_truck,
					R.string.police_car,
					R.string.bicycle,
					R.string.motorcycle,
					R.string.race_motorcycle,
					R.string.train,
					R.string.ship,
					R.string.ferry,
					R.string.tanker_ship,
					R.string.helicopter,
					R.string.airplane,
					R.string.fighter_jet,
			};
	
	/**
	 * Small images used only by the list fragment.
	 */
	private static final int[] vehicleThumbIds = {
			R.drawable.ic_car,
			R.drawable.ic_limousine,
			R.drawable.ic_taxi,
			R.drawable.ic_formula_1_car,
			R.drawable.ic_van,
			R.drawable.ic_bus,
			R.drawable.ic_school_bus,
			R.drawable.ic_semi_truck,
			R.drawable.ic_dump_truck,
			R.drawable.ic_tractor,
			R.drawable.ic_bulldozer,
			R.drawable.ic_loader,
			R.drawable.ic_excavator,
			R.drawable.ic_truck_crane,
			R.drawable.ic_forklift,
			R.drawable.ic_tank,
			R.drawable.ic_fire_truck,
			R.drawable.ic_police_car,
			R.drawable.ic_bicycle,
			R.drawable.ic_motorcycle,
			R.drawable.ic_race_motorcycle,
			R.drawable.ic_train,
			R.drawable.ic_ship,
			R.drawable.ic_ferry,
			R.drawable.ic_tanker,
			R.drawable.ic_helicopter,
			R.drawable.ic_airplane,
			R.drawable.ic_fighter_jet,
	};
	
	/**
	 * Full-size vehicle images, in the same order as the names.
	 */
	private static final int[] vehicleImageIds =
			{
					R.drawable.im_car,
					R.drawable.im_limousine,
					R.drawable.im_taxi,
					R.drawable.im_formula_1_car,
					R.drawable.im_van,
					R.drawable.im_bus,
					R.drawable.im_school_bus,
					R.drawable.im_semi_truck,
					R.drawable.im_dump_truck,
					R.drawable.im_tractor,
					R.drawable.im_bulldozer,
					R.drawable.im_loader,
					R.drawable.im_excavator,
					R.drawable.im_truck_crane,
					R.drawable.im_forklift,
					R.drawable.im_tank,
					R.drawable.im_fire_truck,
					R.drawable.im_police_car,
					R.drawable.im_bicycle,
					R.drawable.im_motorcycle,
					R.drawable.im_race_motorcycle,
					R.drawable.im_train,
					R.drawable.im_ship,
					R.drawable.im_ferry,
					R.drawable.im_tanker,
					R.drawable.im_helicopter,
					R.drawable.im_airplane,
					R.drawable.im_fighter_jet,
			};
	
	/**
	 * Nine road entries, seven soil, five road, one soil, then three sea and three sky, in line
	 * with the vehicle order above.
	 */
	private static final int[] backgroundImageIds = {
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_soil_bg,
			R.drawable.im_soil_bg,
			R.drawable.im_soil_bg,
			R.drawable.im_soil_bg,
			R.drawable.im_soil_bg,
			R.drawable.im_soil_bg,
			R.drawable.im_soil_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_road_bg,
			R.drawable.im_soil_bg,
			R.drawable.im_sea_bg,
			R.drawable.im_sea_bg,
			R.drawable.im_sea_bg,
			R.drawable.im_sky_bg,
			R.drawable.im_sky_bg,
			R.drawable.im_sky_bg,
	};
	
	/**
	 * Follows the same road, soil, sea and sky grouping as backgroundImageIds, using the simpler
	 * image variants.
	 */
	private static final int[] alternativeBackgroundImageIds = {
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_soil_simple_bg,
			R.drawable.im_soil_simple_bg,
			R.drawable.im_soil_simple_bg,
			R.drawable.im_soil_simple_bg,
			R.drawable.im_soil_simple_bg,
			R.drawable.im_soil_simple_bg,
			R.drawable.im_soil_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_road_simple_bg,
			R.drawable.im_soil_simple_bg,
			R.drawable.im_sea_simple_bg,
			R.drawable.im_sea_simple_bg,
			R.drawable.im_sea_simple_bg,
			R.drawable.im_sky_simple_bg,
			R.drawable.im_sky_simple_bg,
			R.drawable.im_sky_simple_bg,
	};
	
	// Sea and sky vehicles have no near background.
	private static final int[] backgroundNearImageIds = {
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_soil_near_bg,
			R.drawable.im_soil_near_bg,
			R.drawable.im_soil_near_bg,
			R.drawable.im_soil_near_bg,
			R.drawable.im_soil_near_bg,
			R.drawable.im_soil_near_bg,
			R.drawable.im_soil_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_road_near_bg,
			R.drawable.im_soil_near_bg,
			0,
			0,
			0,
			0,
			0,
			0,
	};
	
	/**
	 * The first 22 entries use 0.1, the three sea vehicles use 0.3 and the three sky vehicles use
	 * 0.6.
	 */
	private static final float[] vehicleYPosPercents = {
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.1f,
			0.3f,
			0.3f,
			0.3f,
			0.6f,
			0.6f,
			0.6f,
	};
	
	/**
	 * One sound per vehicle, in the same index order as the names.
	 */
	private static final int[] vehicleSoundIds =
			{
					R.raw.snd_car,
					R.raw.snd_limousine,
					R.raw.snd_taxi,
					R.raw.snd_formula_1_car,
					R.raw.snd_van,
					R.raw.snd_bus,
					R.raw.snd_school_bus,
					R.raw.snd_semi_truck,
					R.raw.snd_dump_truck,
					R.raw.snd_tractor,
					R.raw.snd_bulldozer,
					R.raw.snd_loader,
					R.raw.snd_excavator,
					R.raw.snd_truck_crane,
					R.raw.snd_forklift,
					R.raw.snd_tank,
					R.raw.snd_fire_truck,
					R.raw.snd_police_car,
					R.raw.snd_bicycle,
					R.raw.snd_motorcycle,
					R.raw.snd_race_motorcycle,
					R.raw.snd_train,
					R.raw.snd_ship,
					R.raw.snd_ferry,
					R.raw.snd_tanker_ship,
					R.raw.snd_helicopter,
					R.raw.snd_airplane,
					R.raw.snd_fighter_jet,
			};
	
	/**
	 * Spoken names per vehicle; a few resource names differ from the string names, for example
	 * index 20 is vc_sports_bike against race_motorcycle, but the position still matches.
	 */
	private static final int[] vehicleNameVoiceIds =
			{
					R.raw.vc_car,
					R.raw.vc_limousine,
					R.raw.vc_taxi,
					R.raw.vc_formula_1_car,
					R.raw.vc_van,
					R.raw.vc_bus,
					R.raw.vc_school_bus,
					R.raw.vc_truck,
					R.raw.vc_dump_truck,
					R.raw.vc_tractor,
					R.raw.vc_bulldozer,
					R.raw.vc_loader,
					R.raw.vc_excavator,
					R.raw.vc_truck_crane,
					R.raw.vc_forklift,
					R.raw.vc_tank,
					R.raw.vc_fire_truck,
					R.raw.vc_police_car,
					R.raw.vc_bicycle,
					R.raw.vc_motorcycle,
					R.raw.vc_sports_bike,
					R.raw.vc_train,
					R.raw.vc_ship,
					R.raw.vc_ferry,
					R.raw.vc_tanker,
					R.raw.vc_helicopter,
					R.raw.vc_airplane,
					R.raw.vc_jet_fighter,
			};
	
}
