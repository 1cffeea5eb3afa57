/*
 * Meant to run once per launch: in one edit, it writes the first-run time only if none is stored
 * yet and raises the launch count by one on every call.
 */
package lib.startup.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the first-run time and counts the launches, in the SharedPreferences named by the package.
 */
public class ActivityInitializer {

	public static final String INSTALLED_AT = "installed_at";
	public static final String LAUNCH_COUNT = "launch_count";

	public static void initialize(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (!preferences.contains(INSTALLED_AT)) {
			editor.putLong(INSTALLED_AT, System.currentTimeMillis());
		}
		editor.putInt(LAUNCH_COUNT, preferences.getInt(LAUNCH_COUNT, 0) + 1);
		// apply writes to disk in the background but updates the in-memory values at once, so a
		// read made right after this call already sees them.
		editor.apply();
	}
}
