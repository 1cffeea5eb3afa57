/*
 * Checks ActivityInitializer's bookkeeping over two starts of the main screen, and
 * FeedbackHelper's thresholds against stored values. Each test begins with empty preferences,
 * because Robolectric resets the app's state between tests.
 */
package com.norrenor.carsfortoddlers;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lib.appkit.helpers.FeedbackHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FeedbackRulesTest extends AppTest {

	private static final long DAY = 24 * 3600000L;

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

	@Test
	public void firstRunTimeIsKeptAndLaunchesAreCounted() {
		long before = System.currentTimeMillis();
		startMain();
		long installedAt = preferences.getLong("installed_at", -1);
		// The stored time must fall between the clock readings taken before and after the start.
		assertTrue(installedAt >= before && installedAt <= System.currentTimeMillis());

		startMain();
		assertEquals(installedAt, preferences.getLong("installed_at", -1));
		assertEquals(2, preferences.getInt("launch_count", 0));
	}

	@Test
	public void feedbackIsDueOnlyAfterBothThresholds() {
		assertFalse("never run", FeedbackHelper.isFeedbackDue(context, 0, 0));

		// Three days less one minute is 2 whole days, so a 3-day threshold fails and a 2-day one
		// passes, while 5 launches meet a threshold of 5 but not one of 6.
		preferences.edit().putLong("installed_at", System.currentTimeMillis() - 3 * DAY + 60000).putInt("launch_count", 5).apply();
		assertFalse("2 whole days", FeedbackHelper.isFeedbackDue(context, 3, 5));
		assertTrue(FeedbackHelper.isFeedbackDue(context, 2, 5));
		assertFalse("5 launches", FeedbackHelper.isFeedbackDue(context, 2, 6));
	}
}
