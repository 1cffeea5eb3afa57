/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), of which no usable version is
 * served: only the members that the app calls. There is no server to send to, so each hit is
 * written to the log (android.util.Log, tag "GoogleAnalytics") with its tracker's id.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    void dispatch(String trackingId, Map<String, String> hit) {
        // Hits only go to the log here, while the real library sends them to Google Analytics
        // servers.
        Log.i("GoogleAnalytics", "hit for " + trackingId + ": " + hit);
    }
}
