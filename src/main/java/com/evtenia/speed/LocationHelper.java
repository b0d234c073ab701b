/*
 * Supplies a recent GPS fix and the current GSM cell's area code and cell id through static
 * methods. Those methods use a single instance that init must create first, and before that they
 * return null or -1. A GPS fix is rejected when it is older than LOC_EXPIRATION seconds. Any
 * exception in a lookup is caught and clears a static flag, which isEnabled exposes and which
 * nothing in this class sets back to true.
 */
package com.evtenia.speed;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class LocationHelper {
    private static boolean enabled = true;

    private static final int LOC_EXPIRATION = 300;		// number of seconds to validate a location against
    private static LocationHelper instance;
    private LocationManager locationManager;
    private TelephonyManager telephonyManager;

    private LocationHelper(Context c) {
        locationManager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
    }

    static void init(Context c) {
        // Each call replaces the previous instance and its system services.
        instance = new LocationHelper(c);
    }

    @TargetApi(17)
    static long getLocationDiff(Location loc) {
        // on jb+ measure the location staleness using the elapseRealtime, otherwise use the UTC timestamp
        if (Build.VERSION.SDK_INT >= 17) {
            return getLocationDiffJB(loc);
        } else {
            // Before API 17 the age compares wall-clock time with the fix's UTC time, so a change
            // to the device clock shifts the result; both values are in milliseconds.
            return System.currentTimeMillis() - loc.getTime();
        }
    }

    @TargetApi(17)
    static long getLocationDiffJB(Location loc) {
        // Both elapsed-realtime values are divided by 1,000,000, so the difference is in
        // milliseconds, the same unit as the pre-17 branch.
        long locElapsedNanos = loc.getElapsedRealtimeNanos() / 1000000;
        long curElapsedNanos = SystemClock.elapsedRealtimeNanos() / 1000000;

        return curElapsedNanos - locElapsedNanos;
    }

    public Location getLastKnownLocation() {
        try {
            if (locationManager != null) {
                // Only the GPS provider is consulted; a missing GPS fix yields null rather than a
                // fix from another provider.
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (gpsLocation != null) {
                    // drop the location if it was acquired more than "LOC_EXPIRATION" seconds ago
                    long delta = getLocationDiff(gpsLocation) / 1000;
                    // The age is truncated to whole seconds first: 300,999 ms gives 300 and the
                    // fix is kept, while 301,000 ms gives 301 and null is returned.
                    if (delta > LOC_EXPIRATION) {
                        return null;
                    }

                    return gpsLocation;
                }
            }
        } catch (Exception e) {
            PZLog.d("logger error: ", e.getMessage());
            // A failure also clears the shared flag, and null is returned below.
            enabled = false;
        }

        return null;
    }

    public static int getLac() {
        // -1 is returned when init was never called, the cell is not GSM, or the lookup throws.
        int lac = -1;
        LocationHelper instance = LocationHelper.instance;
        if (instance == null) {
            return lac;
        }

        try {
            // A null telephony manager throws here and is handled like any other failure.
            CellLocation cellLocation = instance.telephonyManager.getCellLocation();

            if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                lac = gsmCellLocation.getLac();
            }

        } catch (Exception e) {
            enabled = false;
        }
        return lac;
    }

    public static int getCid() {
        // Same -1 fallbacks and failure handling as getLac.
        int cid = -1;
        LocationHelper instance = LocationHelper.instance;
        if (instance == null) {
            return cid;
        }

        try {
            CellLocation cellLocation = instance.telephonyManager.getCellLocation();

            if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                cid = gsmCellLocation.getCid();
            }

        } catch (Exception e) {
            enabled = false;
        }

        return cid;
    }

    public static Location getLocation() {
        Location location = null;
        LocationHelper instance = LocationHelper.instance;
        if (instance != null) {
            // Yields null before init, or when the GPS fix is absent or stale.
            location = instance.getLastKnownLocation();
        }
        return location;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
