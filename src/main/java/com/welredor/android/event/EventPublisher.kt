/*
 * Sends the stored, unpublished events to the API in batches, and marks them published once a
 * batch is accepted. Two sources trigger a batch. One is the Room stream of unpublished events,
 * which fires on each change to the table. The other is a timer at the configured publish
 * interval, restarted whenever the configuration changes. Batches run one at a time, and a failed
 * batch is logged and passed over, leaving its events unpublished for a later trigger.
 */
package com.welredor.android.event

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.EventBatch
import com.welredor.android.event.api.EventBody
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.EventEntity
import com.welredor.android.metrics.MetricTrackerImpl
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Sends the stored events to the API in batches, as they are stored and again at the configured
 * interval for those that failed, and marks them published.
 */
class EventPublisher(
    private val api: EventApi,
    private val eventDao: EventDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val metricTracker: MetricTrackerImpl,
    private val logger: Logger,
    private val configProvider: ConfigProvider
) {
    /**
     * These adapters are built like those of the event store, so the JSON strings stored there
     * parse back into maps here.
     */
    private val json = Moshi.Builder().build()
    private val mapAdapter = json.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val contextAdapter = json.adapter<Map<String, String>>(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))

    fun pollAndPublishEventOperations(): Completable {
        // switchMap drops the old timer when a new configuration arrives. If the interval goes
        // from 30 to 60 seconds, only the 60-second timer ticks afterwards.
        val retries = configProvider.configuration
            .switchMap { Flowable.interval(it.publishIntervalInSeconds, TimeUnit.SECONDS).toObservable() }
            .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
            .map { eventDao.unpublishedList() }
        // Either source yields the full list of unpublished rows. An empty list starts no batch.
        return Flowable.merge(eventDao.unpublishedEvents(), retries)
            .filter { it.isNotEmpty() }
            // the list is read again when its turn comes: one taken while an earlier batch was in
            // flight still holds that batch, which would be posted twice
            .concatMapCompletable { Completable.defer { eventDao.unpublishedList().let { if (it.isEmpty()) Completable.complete() else publish(it) } } }
    }

    /**
     * The Completable is turned into a Single so that the handler's transformer can be applied
     * with compose; the true value itself is discarded.
     */
    private fun publish(events: List<EventEntity>): Completable =
        api.publishEvents(EventBatch(events.map { it.toBody() }))
            .toSingleDefault(true)
            .compose(networkErrorHandler.retryWhenConnected())
            .ignoreElement()
            .observeOn(Schedulers.io())
            .doOnComplete {
                // Only the ids that were sent are marked, so events stored during the request stay
                // unpublished for the next batch. This runs on the io scheduler because of
                // observeOn.
                eventDao.markPublished(events.map { it.id })
                logger.d("Published ${events.size} events")
            }
            .doOnError { logger.e("Could not publish events", it) }
            .onErrorComplete()

    /**
     * A stored JSON null gives an empty map rather than null in the body. createdAt is sent as
     * epoch milliseconds.
     */
    private fun EventEntity.toBody() = EventBody(
        id, userId, sessionId, name,
        mapAdapter.fromJson(properties) ?: emptyMap(),
        contextAdapter.fromJson(clientContext) ?: emptyMap(),
        createdAt.time
    )
}
