// Stand-in for the IMA ads manager of one ad break. init reports LOADED. start: without an ad (or
// without the app's own ad player) it asks the app to resume its content and reports that all ads
// completed; with one, it hands the app's player the ad's media file (loadAd, then playAd) and
// reports STARTED, then, once the app's player reports that the ad ended, COMPLETED,
// CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final VideoAdPlayer player;
    private final AdMediaInfo media;
    private boolean destroyed;

    /** player: the app's ad player, or null; mediaUrl: the ad's media file, or null for a break with no ad. */
    AdsManager(VideoAdPlayer player, String mediaUrl) {
        this.player = player;
        media = mediaUrl == null ? null : new AdMediaInfo(mediaUrl);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.add(l); }
    public void addAdEventListener(AdEvent.AdEventListener l) { eventListeners.add(l); }
    public void removeAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.remove(l); }
    public void removeAdEventListener(AdEvent.AdEventListener l) { eventListeners.remove(l); }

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
        if (player == null || media == null) {
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
            return;
        }
        player.addCallback(new Ended());
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        main.post(() -> {
            if (destroyed) return;
            player.loadAd(media, new AdPodInfo() {});
            player.playAd(media);
        });
        fire(AdEvent.AdEventType.STARTED);
    }

    /** Hears the app's player report that the ad ended. */
    private class Ended implements VideoAdPlayer.VideoAdPlayerCallback {
        @Override public void onEnded(AdMediaInfo info) {
            if (info != media) return;
            // not from inside the app's player's loop over its callbacks
            main.post(() -> player.removeCallback(this));
            fire(AdEvent.AdEventType.COMPLETED);
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
        @Override public void onPlay(AdMediaInfo info) {}
        @Override public void onPause(AdMediaInfo info) {}
        @Override public void onResume(AdMediaInfo info) {}
        @Override public void onError(AdMediaInfo info) {}
        @Override public void onAdProgress(AdMediaInfo info, VideoProgressUpdate update) {}
        @Override public void onContentComplete() {}
    }

    public void pause() {}
    public void resume() {}
    public void destroy() { destroyed = true; }
}
