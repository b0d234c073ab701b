package com.welredor.android

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProviderImpl
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventEnricherImpl
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.store
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/** Tracks the user's events. */
interface EventTracker {
    fun track(eventName: String)
    fun track(eventName: String, properties: EventProperties?)
}

/**
 * Stores each event, off the calling thread, in the current session with the page in view and
 * the enricher's data; EventPublisher sends it on.
 */
internal class EventTrackerImpl(
    private val enricher: EventEnricherImpl,
    private val eventDao: EventDao,
    private val sessionActivityTracker: SessionIdProviderImpl,
    private val clientContextProvider: ClientContextProviderImpl,
    private val errorReporter: ErrorReporter,
    private val configProvider: ConfigProvider,
    private val logger: Logger
) : EventTracker {

    override fun track(eventName: String) = track(eventName, null)

    override fun track(eventName: String, properties: EventProperties?) {
        val context = clientContextProvider.clientContext()
        Completable.fromAction {
            val session = sessionActivityTracker.activity()
            eventDao.store(session, eventName, enricher.enrich(properties?.values.orEmpty()), context)
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ logger.d("Tracked $eventName") }, { errorReporter.report("Could not track $eventName", it) })
    }

    /** The page now in view, for the context of the events that follow. */
    fun recordPage(title: String?, url: String?, referrer: String?) = clientContextProvider.recordPage(title, url, referrer)
}
