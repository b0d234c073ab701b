// Stand-in for Play services' analytics Tracker: the hits it is sent stay in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());
    private String screenName;

    Tracker(String trackingId) { this.trackingId = trackingId; }

    public void enableAdvertisingIdCollection(boolean enabled) {}
    public void enableExceptionReporting(boolean enabled) {}
    public void setScreenName(String name) { screenName = name; }

    public void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(hit);
        h.put("tid", trackingId);
        if (screenName != null && !h.containsKey("cd")) h.put("cd", screenName);
        hits.add(h);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() { return new ArrayList<>(hits); }
}
