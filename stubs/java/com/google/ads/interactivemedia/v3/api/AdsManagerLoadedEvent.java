// Stand-in for IMA's "ads manager loaded" event.
package com.google.ads.interactivemedia.v3.api;

public final class AdsManagerLoadedEvent {
    private final AdsManager adsManager;

    AdsManagerLoadedEvent(AdsManager adsManager) { this.adsManager = adsManager; }

    public AdsManager getAdsManager() { return adsManager; }

    @Override
    public String toString() { return "AdsManagerLoadedEvent"; }
}
