// Stand-in for the IMA ads loader: a request fetches its ad tag; a tag that can't be had or holds
// no ad answers, on the main thread, with an error (as for an empty VAST response), any other with
// an ads manager for its ad: the VAST's first media file, played by the app's own ad player when
// the request's container has one (see AdsManager).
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsLoader {
    private final AdDisplayContainer container;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private AdsRequest lastRequest;

    AdsLoader(AdDisplayContainer container) { this.container = container; }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.add(l); }
    public void addAdsLoadedListener(AdsLoadedListener l) { loadedListeners.add(l); }
    public void removeAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.remove(l); }
    public AdsRequest getLastRequest() { return lastRequest; }

    public void requestAds(AdsRequest request) {
        lastRequest = request;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String vast = vast(request.getAdTagUrl());
            main.post(() -> {
                if (vast == null) {
                    AdErrorEvent e = new AdErrorEvent(new AdError(AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "No ad in " + request.getAdTagUrl()));
                    for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errorListeners)) l.onAdError(e);
                    return;
                }
                AdsManagerLoadedEvent e = new AdsManagerLoadedEvent(new AdsManager(container == null ? null : container.getPlayer(), mediaFile(vast)));
                for (AdsLoadedListener l : new ArrayList<>(loadedListeners)) l.onAdsManagerLoaded(e);
            });
        }, "ad tag").start();
    }

    /** The tag's VAST when it holds an ad, else null. */
    private static String vast(String tag) {
        if (tag == null || tag.isEmpty()) return null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(tag).openConnection();
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                String vast = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return vast.matches("(?s).*<Ad[\\s>].*") ? vast : null;
            }
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The address of the VAST's first media file, or null. */
    private static String mediaFile(String vast) {
        Matcher m = Pattern.compile("<MediaFile[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*([^<\\]\\s]+)").matcher(vast);
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }

    public void contentComplete() {}

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
