// Stand-in for Play services' Google Analytics (v4): trackers keep the hits the app sends, in
// memory, instead of sending them to Google.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<>();
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker t = trackers.get(trackingId);
        if (t == null) {
            t = new Tracker(trackingId);
            trackers.put(trackingId, t);
        }
        return t;
    }

    public void setDryRun(boolean dryRun) { this.dryRun = dryRun; }
}
