// Stand-in for IMA's ad media information.
package com.google.ads.interactivemedia.v3.api.player;

public final class AdMediaInfo {
    private final String url;

    public AdMediaInfo(String url) { this.url = url; }

    public String getUrl() { return url; }
}
