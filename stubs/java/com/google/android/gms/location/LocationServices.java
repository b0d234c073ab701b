// Stand-in for Play services' fused location provider: it hands on to the platform's
// android.location.LocationManager (network and GPS providers).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {}

    @SuppressLint("MissingPermission")
    public static final class FusedLocationProviderApi {
        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The newest last-known fix of the platform's providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            Location best = null;
            for (String p : PROVIDERS) {
                try {
                    Location l = manager(client).getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (RuntimeException ignored) {
                    // provider missing or not permitted
                }
            }
            return best;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener platform = new android.location.LocationListener() {
                @Override public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };
            for (String p : PROVIDERS) {
                try {
                    // Priority is ignored, so both providers are asked at the request's interval,
                    // unlike the fused provider, which chooses its sources by priority.
                    lm.requestLocationUpdates(p, request.getInterval(), 0, platform, Looper.getMainLooper());
                } catch (RuntimeException ignored) {
                    // provider missing or not permitted
                }
            }
            client.addOnDisconnect(() -> lm.removeUpdates(platform));
        }
    }
}
