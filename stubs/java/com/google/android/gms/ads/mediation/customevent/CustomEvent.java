// Stand-in for Google Mobile Ads' custom event type (a marker in the ad request builder).
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
}
