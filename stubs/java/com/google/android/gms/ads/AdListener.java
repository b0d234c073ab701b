// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served here): the
// callbacks that the app's ad code overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLeftApplication() {}
    public void onAdLoaded() {}
    public void onAdOpened() {}
}
