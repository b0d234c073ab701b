// Stand-in for one Outbrain recommendation.
package com.outbrain.OBSDK.Entities;

public class OBRecommendation {
    private final String content, sourceName, url;
    private final boolean paid, rtb;
    private final OBThumbnail thumbnail;
    private final OBDisclosure disclosure;

    public OBRecommendation(String content, String sourceName, String url, boolean paid, boolean rtb, OBThumbnail thumbnail, OBDisclosure disclosure) {
        this.content = content;
        this.sourceName = sourceName;
        this.url = url;
        this.paid = paid;
        this.rtb = rtb;
        this.thumbnail = thumbnail;
        this.disclosure = disclosure;
    }

    public String getContent() { return content; }
    public String getSourceName() { return sourceName; }
    public String getUrl() { return url; }
    public boolean isPaid() { return paid; }
    public boolean isRTB() { return rtb; }
    public OBThumbnail getThumbnail() { return thumbnail; }
    public OBDisclosure getDisclosure() { return disclosure; }

    public static class OBThumbnail {
        private final String url;

        public OBThumbnail(String url) { this.url = url; }

        public String getUrl() { return url; }
    }

    public static class OBDisclosure {
        private final String iconUrl, clickUrl;

        public OBDisclosure(String iconUrl, String clickUrl) {
            this.iconUrl = iconUrl;
            this.clickUrl = clickUrl;
        }

        public String getIconUrl() { return iconUrl; }
        public String getClickUrl() { return clickUrl; }
    }
}
