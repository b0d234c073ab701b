// Stand-in for the IMA ads manager of a break with no ad: init reports LOADED; start asks the app
// to resume its content and reports that all ads completed.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private boolean destroyed;

    AdsManager() {}

    public void addAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.add(l); }
    public void addAdEventListener(AdEvent.AdEventListener l) { eventListeners.add(l); }

    private void fire(AdEvent.AdEventType type) {
        main.post(() -> {
            if (destroyed) return;
            AdEvent e = new AdEvent(type);
            for (AdEvent.AdEventListener l : new ArrayList<>(eventListeners)) l.onAdEvent(e);
        });
    }

    public void init() { fire(AdEvent.AdEventType.LOADED); }
    public void init(AdsRenderingSettings settings) { init(); }

    public void start() {
        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    public void pause() {}
    public void resume() {}
    public void destroy() { destroyed = true; }
}
