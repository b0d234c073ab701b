// Stand-in for the IMA ads loader: a request answers, on the main thread, with an ads manager
// whose break holds no ad (see ImaSdkFactory).
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    private final AdDisplayContainer container;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private AdsRequest lastRequest;

    AdsLoader(AdDisplayContainer container) { this.container = container; }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.add(l); }
    public void addAdsLoadedListener(AdsLoadedListener l) { loadedListeners.add(l); }
    public AdsRequest getLastRequest() { return lastRequest; }

    public void requestAds(AdsRequest request) {
        lastRequest = request;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.getAdTagUrl() == null || request.getAdTagUrl().isEmpty()) {
                AdErrorEvent e = new AdErrorEvent(new AdError(AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "No ad tag"));
                for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errorListeners)) l.onAdError(e);
                return;
            }
            AdsManagerLoadedEvent e = new AdsManagerLoadedEvent(new AdsManager());
            for (AdsLoadedListener l : new ArrayList<>(loadedListeners)) l.onAdsManagerLoaded(e);
        });
    }

    public void contentComplete() {}

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
