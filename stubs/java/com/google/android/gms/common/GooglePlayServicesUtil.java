// Stand-in for Play services' availability check: the stand-ins here answer as available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
