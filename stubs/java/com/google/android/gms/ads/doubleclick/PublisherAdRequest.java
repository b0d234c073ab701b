// Stand-in for Google Mobile Ads' DFP PublisherAdRequest: it keeps what the app puts in a request
// (content URL, custom targeting and the other builder values).
package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PublisherAdRequest {
    private final String contentUrl;
    private final Map<String, List<String>> customTargeting;

    private PublisherAdRequest(Builder b) {
        contentUrl = b.contentUrl;
        customTargeting = new LinkedHashMap<>(b.customTargeting);
    }

    public String getContentUrl() { return contentUrl; }

    /** Key → values, in the order the app added them. */
    public Map<String, List<String>> getCustomTargeting() { return customTargeting; }

    public static final class Builder {
        private String contentUrl;
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
        private final List<String> keywords = new ArrayList<>();

        public Builder setContentUrl(String url) { contentUrl = url; return this; }
        public Builder addCustomTargeting(String key, String value) { customTargeting.put(key, Arrays.asList(value)); return this; }
        public Builder addCustomTargeting(String key, List<String> values) { customTargeting.put(key, new ArrayList<>(values)); return this; }
        /**
         * This stub never copies the keywords gathered here into the built request, while the real
         * request carries them.
         */
        public Builder addKeyword(String keyword) { keywords.add(keyword); return this; }
        /**
         * In this stub, each builder method from here to setIsDesignedForFamilies ignores its
         * argument, while the real builder records each value in the request it builds.
         */
        public Builder addNetworkExtras(NetworkExtras extras) { return this; }
        public Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> adapter, Bundle extras) { return this; }
        public Builder addCustomEventExtrasBundle(Class<? extends CustomEvent> adapter, Bundle extras) { return this; }
        public Builder addTestDevice(String device) { return this; }
        public Builder setBirthday(Date birthday) { return this; }
        public Builder setGender(int gender) { return this; }
        public Builder setLocation(Location location) { return this; }
        public Builder setManualImpressionsEnabled(boolean enabled) { return this; }
        public Builder setPublisherProvidedId(String id) { return this; }
        public Builder setRequestAgent(String agent) { return this; }
        public Builder tagForChildDirectedTreatment(boolean tag) { return this; }
        public Builder addCategoryExclusion(String category) { return this; }
        public Builder setIsDesignedForFamilies(boolean value) { return this; }
        public PublisherAdRequest build() { return new PublisherAdRequest(this); }
    }
}
