// Stand-in for an IMA ad error event.
package com.google.ads.interactivemedia.v3.api;

public final class AdErrorEvent {
    private final AdError error;

    AdErrorEvent(AdError error) { this.error = error; }

    public AdError getError() { return error; }

    @Override
    public String toString() { return "AdErrorEvent[" + error.getErrorCode() + ": " + error.getMessage() + "]"; }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
