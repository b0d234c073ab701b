// Stand-in for Google Mobile Ads' DFP banner view: no ad server is reached; a load answers the
// app's listener with a plain blank ad of the requested size, on the main thread.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {
    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener listener;
    private PublisherAdRequest request;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String id) { adUnitId = id; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdSizes(AdSize... sizes) { adSizes = sizes; }
    public void setAdListener(AdListener l) { listener = l; }
    public PublisherAdRequest getRequest() { return request; }

    public void loadAd(PublisherAdRequest r) {
        request = r;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) return;
            if (adSizes != null && adSizes.length > 0) {
                float density = getResources().getDisplayMetrics().density;
                setMinimumWidth((int) (adSizes[0].getWidth() * density));
                setMinimumHeight((int) (adSizes[0].getHeight() * density));
            }
            listener.onAdLoaded();
        });
    }

    public void destroy() { destroyed = true; }
}
