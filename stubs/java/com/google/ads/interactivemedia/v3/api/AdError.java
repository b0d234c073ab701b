// Stand-in for an IMA ad error.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    private final AdErrorCode code;

    public AdError(AdErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public AdErrorCode getErrorCode() { return code; }

    /**
     * This stub has only three codes, unlike IMA, which has more.
     */
    public enum AdErrorCode { VAST_EMPTY_RESPONSE, VAST_LOAD_TIMEOUT, UNKNOWN_ERROR }
}
