// Stand-in for an IMA ads request: the ad tag URL and the content progress provider.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public final class AdsRequest {
    private String adTagUrl;
    private ContentProgressProvider progressProvider;

    AdsRequest() {}

    public void setAdTagUrl(String url) { adTagUrl = url; }
    public String getAdTagUrl() { return adTagUrl; }
    public void setContentProgressProvider(ContentProgressProvider p) { progressProvider = p; }
    public ContentProgressProvider getContentProgressProvider() { return progressProvider; }
}
