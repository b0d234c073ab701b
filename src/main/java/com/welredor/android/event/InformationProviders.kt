package com.welredor.android.event

import com.welredor.android.config.ConfigProvider
import com.welredor.android.event.api.EventApi
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/** Where the device is, asked of the API once. */
class GeoInformationProviderImpl(private val api: EventApi) {
    private val geo: Single<Map<String, String>> by lazy {
        api.geo().onErrorReturnItem(emptyMap()).cache()
    }

    fun geo(): Map<String, String> = geo.blockingGet()
}

/** The topics of a page, asked of the API once per page. */
class WatsonInformationProviderImpl(private val api: EventApi) {
    private val topics = ConcurrentHashMap<String, Map<String, String>>()

    fun topics(url: String): Map<String, String> =
        topics.getOrPut(url) { api.watson(url).onErrorReturnItem(emptyMap()).blockingGet() }
}

/** Adds the device's place and the page's topics to an event's properties. */
class EventEnricherImpl(
    private val geo: GeoInformationProviderImpl,
    private val watson: WatsonInformationProviderImpl,
    private val configProvider: ConfigProvider
) {
    fun enrich(properties: Map<String, Any?>): Map<String, Any?> {
        val url = properties["url"] as? String
        return properties + ("geo" to geo.geo()) + (if (url != null) mapOf("topics" to watson.topics(url)) else emptyMap())
    }
}
