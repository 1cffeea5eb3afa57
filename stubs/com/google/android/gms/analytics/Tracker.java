/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics in this folder): send hands a hit's
 * parameters, with this tracker's id, to the GoogleAnalytics instance that made it.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        analytics.dispatch(trackingId, params);
    }
}
