// Stand-in for Google Mobile Ads' mediation type MediationAdapter (a marker in the ad request builder).
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
}
