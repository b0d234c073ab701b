// Stand-in for a Google Cast device: a name read from a media route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    public static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

    private final String friendlyName;

    public CastDevice(String friendlyName) { this.friendlyName = friendlyName; }

    /** The device a route's extras describe, or null when they describe none. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || !extras.containsKey(EXTRA_FRIENDLY_NAME)) return null;
        return new CastDevice(extras.getString(EXTRA_FRIENDLY_NAME));
    }

    public String getFriendlyName() { return friendlyName; }
}
