// Stand-in for Play services' LocationRequest: priority and interval of the updates asked for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * Defaults to one minute here; the library's LocationRequest defaults to an hour.
     */
    private long interval = 60000;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public int getPriority() { return priority; }
    public long getInterval() { return interval; }
}
