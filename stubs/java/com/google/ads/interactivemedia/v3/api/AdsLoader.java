// Stand-in for the IMA ads loader: a request fetches its ad tag; a tag that can't be had or holds
// no ad answers, on the main thread, with an error (as for an empty VAST response), any other with
// an ads manager whose break holds no ad that plays (see AdsManager).
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean hasAd = hasAd(request.getAdTagUrl());
            main.post(() -> {
                if (!hasAd) {
                    AdErrorEvent e = new AdErrorEvent(new AdError(AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "No ad in " + request.getAdTagUrl()));
                    for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errorListeners)) l.onAdError(e);
                    return;
                }
                AdsManagerLoadedEvent e = new AdsManagerLoadedEvent(new AdsManager());
                for (AdsLoadedListener l : new ArrayList<>(loadedListeners)) l.onAdsManagerLoaded(e);
            });
        }, "ad tag").start();
    }

    private static boolean hasAd(String tag) {
        if (tag == null || tag.isEmpty()) return false;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(tag).openConnection();
            if (c.getResponseCode() != 200) return false;
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).matches("(?s).*<Ad[\\s>].*");
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    public void contentComplete() {}

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
