/*
 * Fetches the user's query states from the API for the user the session provider reports as
 * active. The third-party processor first refreshes that user's data, and only after it completes
 * are the states requested, through the network handler's retry transformer. On success it records
 * the fetch time for the user and for the session, and counts a metric. The map of query name to
 * state goes to the caller; in the engine, that caller keeps the map and publishes it.
 */
package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.db.EventDao
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.metrics.MetricTrackerImpl
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl
import io.reactivex.Single
import java.util.Date

/**
 * Asks the API for the user's query states, evaluated on the events it has of the user (with the
 * user's third-party data refreshed first), and notes when.
 */
class EventFetcher(
    private val sessionIdProvider: SessionIdProviderImpl,
    private val eventDao: EventDao,
    private val api: EventApi,
    private val lastFetchAdapter: RepositoryAdapter<Pair<String, Long>>,
    private val latestEventTimeRepository: LatestEventTimeRepositoryImpl,
    private val configProvider: ConfigProvider,
    private val lookalikeProvider: LookalikeDataProviderImpl,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessorImpl,
    private val segmentEventProcessor: SegmentEventProcessorImpl,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val metricTracker: MetricTrackerImpl,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val now: () -> Long
) {
    /**
     * fromCallable reads the session only at subscribe time, so each subscription uses the user
     * active then, not when the Single was built. If process fails, the states request is never
     * made.
     */
    fun fetchQueryStates(): Single<Map<String, QueryState>> =
        Single.fromCallable { sessionIdProvider.activity() }
            .flatMap { session ->
                thirdPartyDataProcessor.process(session.userId)
                    .andThen(api.queryStates(session.userId))
                    .compose(networkErrorHandler.retryWhenConnected())
                    .doOnSuccess {
                        // These writes happen only on success, so a failed fetch leaves the
                        // earlier times in place.
                        latestEventTimeRepository.store(session.userId, Date(now()))
                        // The session id is kept with the fetch time in milliseconds from the
                        // injected clock. For example, session "abc" fetched at now() = 5000 is
                        // stored as ("abc", 5000).
                        lastFetchAdapter.store(KEY_LAST_FETCH, session.sessionId to now())
                        // The metric is recorded only for fetches that succeeded.
                        metricTracker.record("fetchQueryStates")
                        logger.d("Fetched ${it.size} query states")
                    }
            }

    private companion object {
        const val KEY_LAST_FETCH = "lastQueryStatesFetch"
    }
}
