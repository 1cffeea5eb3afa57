/*
 * Reads the first-run time and launch count that ActivityInitializer writes, from the same
 * preferences file, and answers whether both feedback thresholds are met.
 */
package lib.appkit.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import lib.startup.core.ActivityInitializer;

/**
 * Tells whether to ask for feedback, from what ActivityInitializer keeps.
 */
public class FeedbackHelper {

	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	/**
	 * @return true when at least daysAfterFirstRun whole days have passed since the first run and
	 * at least launchCountAfterFirstRun launches are counted
	 */
	public static boolean isFeedbackDue(Context context, int daysAfterFirstRun, int launchCountAfterFirstRun) {
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		long installedAt = preferences.getLong(ActivityInitializer.INSTALLED_AT, -1);
		// With no stored first run the default -1 is read, and the answer is false whatever the
		// thresholds.
		if (installedAt < 0) {
			return false;
		}
		// The division truncates, so 2 days and 23 hours counts as 2 days.
		long daysSinceFirstRun = (System.currentTimeMillis() - installedAt) / MILLIS_PER_DAY;
		return daysSinceFirstRun >= daysAfterFirstRun
				&& preferences.getInt(ActivityInitializer.LAUNCH_COUNT, 0) >= launchCountAfterFirstRun;
	}
}
