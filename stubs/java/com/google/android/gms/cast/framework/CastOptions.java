// Stand-in for the Google Cast framework's CastOptions.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public final class CastOptions {
    private final String receiverApplicationId;
    private final CastMediaOptions mediaOptions;

    private CastOptions(Builder b) {
        receiverApplicationId = b.receiverApplicationId;
        mediaOptions = b.mediaOptions;
    }

    public String getReceiverApplicationId() { return receiverApplicationId; }
    public CastMediaOptions getCastMediaOptions() { return mediaOptions; }

    public static final class Builder {
        private String receiverApplicationId;
        private CastMediaOptions mediaOptions;

        public Builder setReceiverApplicationId(String id) { receiverApplicationId = id; return this; }
        public Builder setCastMediaOptions(CastMediaOptions o) { mediaOptions = o; return this; }
        public CastOptions build() { return new CastOptions(this); }
    }
}
