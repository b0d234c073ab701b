// Stand-in for an IMA ad event.
package com.google.ads.interactivemedia.v3.api;

public final class AdEvent {
    private final AdEventType type;

    AdEvent(AdEventType type) { this.type = type; }

    public AdEventType getType() { return type; }
    /**
     * This stub always returns null, while real IMA gives the ad that a per-ad event such as
     * STARTED concerns.
     */
    public Ad getAd() { return null; }

    @Override
    public String toString() { return "AdEvent[type=" + type + "]"; }

    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, STARTED, COMPLETED, ALL_ADS_COMPLETED,
        PAUSED, RESUMED, MIDPOINT, CLICKED, FIRST_QUARTILE, THIRD_QUARTILE, SKIPPED, TAPPED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
