package com.welredor.android.engine

import com.squareup.moshi.Moshi
import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.LatestEventTimeRepositoryImpl
import com.welredor.android.event.SegmentEventProcessorImpl
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.DefaultAliasProvider
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identity.AliasProvider
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.metrics.MetricTrackerImpl
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File

/**
 * Keeps the user's query states (session id → query name → state) and publishes them. Here the
 * states are not computed on the device by the project's script: each time the API has new
 * events of the user, the engine asks it for the states it evaluates on them (EventFetcher). The
 * last states are kept, so segments and reactions are known at once after a restart; a query
 * whose segments change is stored as a "segmentEntered" event.
 */
class EngineStateManager(
    private val moshi: Moshi,
    private val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    private val sessionIdProvider: SessionIdProviderImpl,
    private val scriptProvider: ScriptProviderImpl,
    private val configProvider: ConfigProvider,
    private val eventFetcher: EventFetcher,
    private val eventProcessor: EventProcessor,
    private val segmentEventProcessor: SegmentEventProcessorImpl,
    private val lookalikeProvider: LookalikeDataProviderImpl,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessorImpl,
    private val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessorImpl,
    private val eventDao: EventDao,
    private val aliasDao: AliasDao,
    private val aliasProviders: List<AliasProvider>,
    private val defaultAliasProvider: DefaultAliasProvider,
    private val statesAdapter: RepositoryAdapter<Pair<String, Map<String, QueryState>>>,
    private val latestEventTimeRepository: LatestEventTimeRepositoryImpl,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val metricTracker: MetricTrackerImpl,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineTracker: EngineTracker?
) {
    private val running = CompositeDisposable()

    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> = queryStatesSubject

    /** Restores the kept states, then follows the user's published events. */
    fun loadAndRegisterStores(dir: File, projectId: String) {
        running.clear()
        statesAdapter.get(KEY_STATES)?.let { queryStatesSubject.onNext(it) }
        running.add(
            eventDao.lastPublishedId()
                .distinctUntilChanged()
                .filter { it > 0 }
                .concatMapSingle { eventFetcher.fetchQueryStates().map { listOf(it) }.onErrorReturn { e ->
                    errorReporter.report("Could not evaluate the query states", e)
                    emptyList()
                } }
                .flatMapIterable { it }
                .observeOn(Schedulers.io())
                .subscribe({ update(it) }, { errorReporter.report("Engine stopped", it) })
        )
    }

    private fun update(states: Map<String, QueryState>) {
        val previous = queryStatesSubject.value?.second.orEmpty()
        val session = sessionIdProvider.sessionId()
        states.forEach { (query, state) ->
            if (previous[query]?.segments != state.segments && state.segments.isNotEmpty()) {
                segmentEventProcessor.segmentEntered(query, state.segments)
            }
        }
        val entry = session to states
        statesAdapter.store(KEY_STATES, entry)
        queryStatesSubject.onNext(entry)
        engineTracker?.onQueryStates(states)
    }

    private companion object {
        const val KEY_STATES = "queryStates"
    }
}
