/*
 * Keeps one process-wide holder of analytics Tracker objects, each made lazily for its
 * TrackerTarget. initialize must run before getInstance, which otherwise throws, and later
 * initialize calls keep the first instance. getTracker builds a tracker on the first request for a
 * target and returns that same object afterwards, all under the instance lock.
 */
package com.norrenor.carsfortoddlers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's Google Analytics trackers, one per target, made on first use.
 */
public final class AnalyticsTrackers {

	public enum TrackerTarget {
		APP
	}

	private static AnalyticsTrackers instance;

	private final Context context;
	private final Map<TrackerTarget, Tracker> trackers = new EnumMap<>(TrackerTarget.class);

	private AnalyticsTrackers(Context context) {
		// The application context outlives every activity, so keeping it instead of the passed
		// context never holds on to a destroyed activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Makes the one instance; later calls keep it.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new AnalyticsTrackers(context);
		}
	}

	public static synchronized AnalyticsTrackers getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Call initialize() before getInstance()");
		}
		return instance;
	}

	public synchronized Tracker getTracker(TrackerTarget target) {
		Tracker tracker = trackers.get(target);
		if (tracker == null) {
			// Every target gets a tracker for the same tracking id resource; the map only makes
			// sure each target's tracker is built once.
			tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.ga_trackingId));
			trackers.put(target, tracker);
		}
		return tracker;
	}
}
