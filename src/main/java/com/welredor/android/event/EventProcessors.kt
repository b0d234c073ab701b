/*
 * Writes events into the local event table, where the publisher picks them up later. One shared
 * extension turns an event's properties and client context into JSON strings. It then inserts a
 * row stamped with the active session's user and session ids and the current time. Engine events
 * are stored with an empty context and counted as metrics; a segment-entry event carries the query
 * name, its segments and the current client context.
 */
package com.welredor.android.event

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.EventEntity
import com.welredor.android.metrics.MetricTrackerImpl
import java.util.Date

/**
 * Built once at file level and shared by every store call. Moshi adapters can be reused across
 * threads.
 */
private val moshi = Moshi.Builder().build()
/**
 * Any? values are written by their runtime type. For example, mapOf("query" to "q1", "segments" to
 * listOf(3)) becomes {"query":"q1","segments":[3]}.
 */
private val propertiesAdapter =
    moshi.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
private val contextAdapter =
    moshi.adapter<Map<String, String>>(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))

/** Stores an event of the current session, with the client context. Call off the main thread. */
internal fun EventDao.store(
    session: SessionActivity,
    name: String,
    properties: Map<String, Any?>,
    clientContext: Map<String, String>
): Long = insert(
    EventEntity(
        userId = session.userId,
        sessionId = session.sessionId,
        name = name,
        properties = propertiesAdapter.toJson(properties),
        clientContext = contextAdapter.toJson(clientContext),
        createdAt = Date()
    )
)

/** Stores the engine's own events (a query state changed), counted as metrics. */
class EventProcessor(
    private val sessionIdProvider: SessionIdProviderImpl,
    private val metricTracker: MetricTrackerImpl,
    private val eventDao: EventDao,
    private val logger: Logger
) {
    fun process(name: String, properties: Map<String, Any?>) {
        // The context passed is empty, so engine events are stored with {}.
        eventDao.store(sessionIdProvider.activity(), name, properties, emptyMap())
        // The metric name carries the event name, so a process call with "stateChanged" counts
        // under "event:stateChanged".
        metricTracker.record("event:$name")
        logger.d("Engine event $name")
    }
}

/** Stores the event of a segment the user entered, with the page the user was on. */
class SegmentEventProcessorImpl(
    private val eventDao: EventDao,
    private val sessionIdProvider: SessionIdProviderImpl,
    private val clientContextProvider: ClientContextProvider,
    private val configProvider: ConfigProvider,
    private val logger: Logger
) {
    /**
     * This inserts into the database on the caller's thread. The engine calls it from update,
     * which runs on the io scheduler.
     */
    fun segmentEntered(query: String, segments: List<Int>) {
        eventDao.store(sessionIdProvider.activity(), "segmentEntered", mapOf("query" to query, "segments" to segments),
            clientContextProvider.clientContext())
        logger.d("Segments of $query: $segments")
    }
}
