package com.welredor.android

/** Tracks one view of a page: while it is in front, how much of it was seen, and its events. */
interface PageTracker {
    fun pause()
    fun resume()
    fun updatePercentageViewed(percentage: Float)
    fun track(eventName: String)
    fun track(eventName: String, properties: EventProperties?)
    fun close()
}

/**
 * Every call goes through the SDK's queue, so it takes effect once the SDK is enabled. Creating
 * the tracker tracks a "pageView"; each pause tracks "pageActive" with the time (ms) the page was
 * in front since it resumed; close tracks "pageClose" with the total time and the largest share
 * viewed. Each event carries the page's properties, title, url and referrer.
 */
internal class PageTrackerImpl(
    private val welredor: Welredor,
    private val queueFunction: (() -> Unit) -> Unit,
    private val eventProperties: EventProperties?,
    private val title: String?,
    private val url: String?,
    private val referrer: String?,
    private val now: () -> Long = System::currentTimeMillis
) : PageTracker {
    private var resumedAt: Long? = null
    private var activeMs = 0L
    private var percentageViewed = 0f
    private var closed = false

    init {
        queueFunction {
            welredor.eventTrackerImpl.recordPage(title, url, referrer)
            send("pageView", null)
        }
    }

    private fun pageProperties(): EventProperties =
        EventProperties.of(listOfNotNull(title?.let { "title" to it }, url?.let { "url" to it }, referrer?.let { "referrer" to it }).toMap()) +
            eventProperties

    private fun send(eventName: String, properties: EventProperties?) {
        welredor.eventTrackerImpl.track(eventName, pageProperties() + properties)
    }

    override fun resume() {
        val time = now()
        queueFunction {
            if (!closed && resumedAt == null) {
                resumedAt = time
                welredor.eventTrackerImpl.recordPage(title, url, referrer)
            }
        }
    }

    override fun pause() {
        val time = now()
        queueFunction {
            val since = resumedAt
            if (!closed && since != null) {
                resumedAt = null
                activeMs += time - since
                send("pageActive", EventProperties.of(mapOf("activeMs" to time - since)))
            }
        }
    }

    override fun updatePercentageViewed(percentage: Float) {
        queueFunction { percentageViewed = maxOf(percentageViewed, percentage) }
    }

    override fun track(eventName: String) = track(eventName, null)

    override fun track(eventName: String, properties: EventProperties?) {
        queueFunction { if (!closed) send(eventName, properties) }
    }

    override fun close() {
        pause()
        queueFunction {
            if (!closed) {
                closed = true
                send("pageClose", EventProperties.of(mapOf("activeMs" to activeMs, "percentageViewed" to percentageViewed)))
            }
        }
    }
}
