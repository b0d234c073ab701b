// Stand-in for Google Cast's MediaInfo: what is cast (URL, stream and content type, metadata).
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private final int streamType;
    private final String contentType;
    private final MediaMetadata metadata;

    private MediaInfo(Builder b) {
        contentId = b.contentId;
        streamType = b.streamType;
        contentType = b.contentType;
        metadata = b.metadata;
    }

    public String getContentId() { return contentId; }
    public int getStreamType() { return streamType; }
    public String getContentType() { return contentType; }
    public MediaMetadata getMetadata() { return metadata; }

    public static final class Builder {
        private final String contentId;
        private int streamType = STREAM_TYPE_NONE;
        private String contentType;
        private MediaMetadata metadata;

        public Builder(String contentId) { this.contentId = contentId; }

        /**
         * This stub stores any int as the stream type, while the Cast library's Builder throws
         * IllegalArgumentException for a value that is not one of its stream types.
         */
        public Builder setStreamType(int t) { streamType = t; return this; }
        public Builder setContentType(String t) { contentType = t; return this; }
        public Builder setMetadata(MediaMetadata m) { metadata = m; return this; }
        public MediaInfo build() { return new MediaInfo(this); }
    }
}
