// Stand-in for Google Cast's load options (autoplay, start position).
package com.google.android.gms.cast;

public final class MediaLoadOptions {
    private final boolean autoplay;
    private final long playPosition;

    private MediaLoadOptions(boolean autoplay, long playPosition) {
        this.autoplay = autoplay;
        this.playPosition = playPosition;
    }

    public boolean getAutoplay() { return autoplay; }
    public long getPlayPosition() { return playPosition; }

    public static final class Builder {
        private boolean autoplay = true;
        private long playPosition;

        public Builder setAutoplay(boolean a) { autoplay = a; return this; }
        public Builder setPlayPosition(long p) { playPosition = p; return this; }
        public MediaLoadOptions build() { return new MediaLoadOptions(autoplay, playPosition); }
    }
}
