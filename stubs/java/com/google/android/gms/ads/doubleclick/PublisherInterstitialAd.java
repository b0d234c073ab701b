// Stand-in for Google Mobile Ads' DFP interstitial: a load answers the app's listener as loaded;
// show() opens and then closes a blank interstitial through the same listener.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private PublisherAdRequest request;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {}

    public void setAdUnitId(String id) { adUnitId = id; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdListener(AdListener l) { listener = l; }
    public PublisherAdRequest getRequest() { return request; }
    public boolean isLoaded() { return loaded; }

    public void loadAd(PublisherAdRequest r) {
        request = r;
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void show() {
        if (!loaded || listener == null) return;
        loaded = false;
        main.post(listener::onAdOpened);
        main.post(listener::onAdClosed);
    }
}
