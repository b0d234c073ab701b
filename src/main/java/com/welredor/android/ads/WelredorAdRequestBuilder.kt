/*
 * Wraps a single PublisherAdRequest.Builder per instance. The setters mutate that builder and
 * return this, and build() passes the accumulated state through buildWithWelredorTargeting.
 */
package com.welredor.android.ads

import android.location.Location
import android.os.Bundle
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.mediation.MediationAdapter
import com.google.android.gms.ads.mediation.NetworkExtras
import com.google.android.gms.ads.mediation.customevent.CustomEvent
import com.welredor.android.WelredorSdk
import java.util.Date

/**
 * Mirrors PublisherAdRequest.Builder. Every method forwards to one shared builder and returns this
 * for chaining. Welredor targeting is added only in build().
 */
class WelredorAdRequestBuilder(private val welredor: WelredorSdk) {
    /**
     * Never reset, so values set before one build() remain for the next, and each build() adds the
     * Welredor keys to it again.
     */
    private val builder = PublisherAdRequest.Builder()

    fun addKeyword(value: String): WelredorAdRequestBuilder {
        builder.addKeyword(value)
        return this
    }

    /**
     * Deprecated wrappers still forward unchanged to the underlying builder.
     */
    @Deprecated(message = "Deprecated by PublishAdRequest.Builder")
    fun addNetworkExtras(value: NetworkExtras): WelredorAdRequestBuilder {
        builder.addNetworkExtras(value)
        return this
    }

    /**
     * Extras are keyed by the adapter class passed in.
     */
    fun addNetworkExtrasBundle(clasz: Class<out MediationAdapter>, bundle: Bundle): WelredorAdRequestBuilder {
        builder.addNetworkExtrasBundle(clasz, bundle)
        return this
    }

    /**
     * Keyed by the custom event class, in the same way as the network extras bundle.
     */
    fun addCustomEventExtrasBundle(clasz: Class<out CustomEvent>, bundle: Bundle): WelredorAdRequestBuilder {
        builder.addCustomEventExtrasBundle(clasz, bundle)
        return this
    }

    fun addTestDevice(value: String): WelredorAdRequestBuilder {
        builder.addTestDevice(value)
        return this
    }

    @Deprecated(message = "Deprecated by PublishAdRequest.Builder")
    fun setBirthday(value: Date): WelredorAdRequestBuilder {
        builder.setBirthday(value)
        return this
    }

    fun setContentUrl(value: String): WelredorAdRequestBuilder {
        builder.setContentUrl(value)
        return this
    }

    @Deprecated(message = "Deprecated by PublishAdRequest.Builder")
    fun setGender(value: Int): WelredorAdRequestBuilder {
        // The int is passed straight through, and its meaning is defined by the ads library.
        builder.setGender(value)
        return this
    }

    fun setLocation(value: Location): WelredorAdRequestBuilder {
        builder.setLocation(value)
        return this
    }

    @Deprecated(message = "Deprecated by PublishAdRequest.Builder")
    fun setManualImpressionsEnabled(value: Boolean): WelredorAdRequestBuilder {
        builder.setManualImpressionsEnabled(value)
        return this
    }

    fun setPublisherProvidedId(value: String): WelredorAdRequestBuilder {
        builder.setPublisherProvidedId(value)
        return this
    }

    fun setRequestAgent(value: String): WelredorAdRequestBuilder {
        builder.setRequestAgent(value)
        return this
    }

    fun tagForChildDirectedTreatment(value: Boolean): WelredorAdRequestBuilder {
        builder.tagForChildDirectedTreatment(value)
        return this
    }

    /**
     * The keys welredor, ptime and puid are also written by build(), after anything added here.
     */
    fun addCustomTargeting(key: String, value: String): WelredorAdRequestBuilder {
        builder.addCustomTargeting(key, value)
        return this
    }

    /**
     * List form of the single-value overload, with the same caveat about the three Welredor keys.
     */
    fun addCustomTargeting(key: String, values: List<String>): WelredorAdRequestBuilder {
        builder.addCustomTargeting(key, values)
        return this
    }

    fun addCategoryExclusion(value: String): WelredorAdRequestBuilder {
        builder.addCategoryExclusion(value)
        return this
    }

    @Deprecated(message = "Deprecated by PublishAdRequest.Builder")
    fun setIsDesignedForFamilies(value: Boolean): WelredorAdRequestBuilder {
        builder.setIsDesignedForFamilies(value)
        return this
    }

    /**
     * Reaction segments, time and user id are read now, so calling this just before the request
     * keeps the time value current.
     */
    fun build(): PublisherAdRequest {
        return builder.buildWithWelredorTargeting(welredor)
    }
}
