/*
 * Keeps a user's third-party data current and records how it is used. process fetches through the
 * provider only when the user has aliases. The provider calls the API at most once per session
 * that succeeded and stores the attributes-and-lists pair. It returns that pair in a one-item list
 * only when it changed, and the pair then becomes a "thirdPartyData" event. Separately, the
 * recorder inserts a tpd_usage row for each third-party query with a result, and the publisher,
 * while online, sends those rows as counts per query name and flags them published.
 */
package com.welredor.android.thirdparty

import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.store
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.welredor.android.thirdparty.api.TpdUsageBody
import com.welredor.android.thirdparty.db.TpdDao
import com.welredor.android.thirdparty.db.TpdUsageEntity
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Date

/** The user's third-party data, fetched once a session and kept (attributes, lists). */
class ThirdPartyDataProviderImpl(
    private val api: ThirdPartyDataApi,
    private val sessionIdProvider: SessionIdProviderImpl,
    private val adapter: RepositoryAdapter<Pair<Map<String, String>, Map<String, List<String>>>>,
    private val networkErrorHandler: NetworkErrorHandler
) {
    /**
     * Session of the last successful fetch; it is set only after the API answers, so a failed call
     * is tried again in the same session.
     */
    private var fetchedInSession: String? = null

    /** The data, or null when it didn't change since the last call. */
    fun fetch(userId: String): Single<List<Pair<Map<String, String>, Map<String, List<String>>>>> {
        val session = sessionIdProvider.sessionId()
        // In the same session as the last success there is no network call and the result is
        // empty.
        if (session == fetchedInSession) return Single.just(emptyList())
        return api.thirdPartyData(userId)
            .compose(networkErrorHandler.retryWhenConnected())
            .map { data ->
                fetchedInSession = session
                val value = data.attributes to data.lists
                // Checked before the store below overwrites the old pair; equality goes by
                // content, so the same entries in another order count as unchanged.
                val changed = adapter.get(KEY) != value
                adapter.store(KEY, value)
                // For example, stored ({tier=gold}, {}) and fetched the same gives an empty list,
                // while fetched ({tier=silver}, {}) gives that pair.
                if (changed) listOf(value) else emptyList()
            }
    }

    private companion object {
        const val KEY = "thirdPartyData"
    }
}

/** Stores a change of the user's third-party data as an event, for the engine to evaluate. */
class ThirdPartyDataEventProcessorImpl(
    private val eventDao: EventDao,
    private val sessionIdProvider: SessionIdProviderImpl,
    private val clientContextProvider: ClientContextProvider,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter
) {
    /**
     * Stores one "thirdPartyData" event with both maps under "attributes" and "lists", tagged with
     * the current activity and the client context.
     */
    fun dataChanged(attributes: Map<String, String>, lists: Map<String, List<String>>) {
        eventDao.store(sessionIdProvider.activity(), "thirdPartyData", mapOf("attributes" to attributes, "lists" to lists),
            clientContextProvider.clientContext())
    }
}

/** Refreshes the user's third-party data (when the user has aliases to match it by). */
class ThirdPartyDataProcessorImpl(
    private val configProvider: ConfigProvider,
    private val thirdPartyProvider: ThirdPartyDataProviderImpl,
    private val eventProcessor: ThirdPartyDataEventProcessorImpl,
    private val aliasDao: AliasDao,
    private val logger: Logger
) {
    /**
     * Without a current alias nothing is fetched. Errors from the alias lookup, the fetch or the
     * event store are logged and end in completion.
     */
    fun process(userId: String): Completable =
        Single.fromCallable { aliasDao.currentAliases().isNotEmpty() }
            .flatMap { hasAliases -> if (hasAliases) thirdPartyProvider.fetch(userId) else Single.just(emptyList()) }
            .doOnSuccess { changes -> changes.forEach { eventProcessor.dataChanged(it.first, it.second) } }
            .ignoreElement()
            .doOnError { logger.e("Could not refresh third-party data", it) }
            .onErrorComplete()
}

/** Records, for each evaluation, the third-party queries that gave the user a result. */
class ThirdPartyDataUsageRecorder(
    private val queryStates: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter,
    private val tpdDao: TpdDao,
    private val logger: Logger,
    private val now: () -> Date
) {
    /**
     * Skips the value held at subscription, so only later evaluations are recorded, each handled
     * in turn on the io scheduler; an error is reported and ends recording.
     */
    fun poll(): Completable =
        queryStates
            .skip(if (queryStates.hasValue()) 1 else 0)
            .observeOn(Schedulers.io())
            .concatMapCompletable { (_, states) ->
                Completable.fromAction {
                    // For example, q1 (third-party, one segment), q2 (third-party, none) and q3
                    // (not third-party, one reaction) insert only q1.
                    states.filter { it.value.thirdParty && (it.value.segments.isNotEmpty() || it.value.reactions.isNotEmpty()) }
                        .keys.forEach { tpdDao.insert(TpdUsageEntity(it, now())) }
                }
            }
            .doOnError { errorReporter.report("Could not record third-party data usage", it) }
            .onErrorComplete()
}

/** Sends the recorded third-party usage to the API while the device is online. */
class ThirdPartyDataUsagePublisher(
    private val api: ThirdPartyDataApi,
    private val tpdDao: TpdDao,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {
    /**
     * switchMap drops the running publish on each connectivity emission, so going offline stops
     * it.
     */
    fun poll(): Completable =
        networkConnectivityProvider.observable
            .map { it.isConnected() }
            .switchMapCompletable { connected ->
                if (!connected) {
                    Completable.never()
                } else {
                    // Emits the unpublished rows on each table change; empty lists are dropped and
                    // batches run one after another.
                    tpdDao.unpublishedUsage()
                        .filter { it.isNotEmpty() }
                        .concatMapCompletable {
                            // Re-reads the rows rather than using the emitted list, so a queued
                            // batch skips rows that an earlier publish already flagged. Rows [q1,
                            // q1, q2] send {q1=2, q2=1}. Ids are flagged on the io scheduler only
                            // after success, so a logged failure leaves them for a later table
                            // change or reconnect.
                            tpdDao.unpublishedUsage().firstOrError().flatMapCompletable { usage ->
                                if (usage.isEmpty()) Completable.complete()
                                else api.publishUsage(TpdUsageBody(usage.groupingBy { it.queryName }.eachCount()))
                                    .toSingleDefault(true)
                                    .compose(networkErrorHandler.retryWhenConnected())
                                    .ignoreElement()
                                    .observeOn(Schedulers.io())
                                    .doOnComplete { tpdDao.markPublished(usage.map { it.id }) }
                                    .doOnError { logger.e("Could not publish third-party usage", it) }
                                    .onErrorComplete()
                            }
                        }
                }
            }
}
