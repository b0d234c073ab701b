/*
 * Builds the SDK's whole object graph lazily, then starts one reactive loop on an IO thread that
 * follows the remote configuration and switches on or off the publishing of events, aliases,
 * errors, metrics and third-party usage, script loading and the segment and reaction listeners.
 * Public calls made before that loop is ready are held as closures in a queue of up to 500,
 * guarded by the queue's own lock. They run when the enabled branch reaches completeQueue(true),
 * or are dropped by completeQueue(false) when the loop is disposed or fails. Segments and
 * reactions from the listeners are kept in memory and also written through repository adapters, so
 * the getters can serve cached values after a restart. close() disposes the loop and then closes
 * the Room database.
 */
package com.welredor.android

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.room.Room

import arrow.core.Option

import com.welredor.android.common.LoggerImpl
import com.welredor.android.common.Repository
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.common.RepositoryAdapterFactory
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.common.UserAgentProviderImpl
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.ConfigProviderImpl
import com.welredor.android.config.isSdkEnabled
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.context.ClientContextProviderImpl
import com.welredor.android.engine.EngineStateManager
import com.welredor.android.engine.EngineTracker
import com.welredor.android.engine.ScriptProviderImpl
import com.welredor.android.engine.api.ScriptApi
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorPublisher
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.event.EventEnricherImpl
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.EventPublisher
import com.welredor.android.event.EventPurger
import com.welredor.android.event.GeoInformationProviderImpl
import com.welredor.android.event.LatestEventTimeRepositoryImpl
import com.welredor.android.event.SegmentEventProcessorImpl
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.WatsonInformationProviderImpl
import com.welredor.android.event.api.EventApi
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasProviderService
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.identify.AliasStorageImpl
import com.welredor.android.identify.CustomAliasProvider
import com.welredor.android.identify.DefaultAliasProvider
import com.welredor.android.identify.UserIdProviderImpl
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identity.AliasProvider
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricInterceptor
import com.welredor.android.metrics.MetricPublisher
import com.welredor.android.metrics.MetricTrackerImpl
import com.welredor.android.metrics.MetricUpdater
import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.network.DefaultHeadersInterceptor
import com.welredor.android.network.NetworkConnectivityProviderImpl
import com.welredor.android.network.NetworkErrorHandlerImpl
import com.welredor.android.network.OverrideCacheInterceptor
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProviderImpl
import com.welredor.android.thirdparty.ThirdPartyDataUsagePublisher
import com.welredor.android.thirdparty.ThirdPartyDataUsageRecorder
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.Closeable
import java.util.Date
import java.util.UUID

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Welredor SDK main implementation class. Takes care of the initialisation of the {@link
 * WelredorSdk} API and provides the public methods for updating the SDK state, interacting with
 * (re)actions and making HTTP calls to fetch (re)actions.
 *
 * To prevent non-initialised methods to be called, the public interface is protected by a queueing
 * mechanism exposed in the [queueFunction] and [completeQueue] functions
 * */
@Suppress("LongParameterList", "TooManyFunctions")
class Welredor(
    internal val context: Context,
    private val projectId: String,
    private val apiKey: String,
    private val repository: Repository,
    private val aliasProviders: List<AliasProvider>,
    identity: String? = null,
    customAliases: List<Alias> = listOf(),
    private val baseUrl: String = "https://api.sdk-vendor.example/v2.0/",
    private val cdnBaseUrl: String = "https://cdn.sdk-vendor.example/",
    private val engineTracker: EngineTracker? = null,
    private val retryBaseTimeInMs: Long = 3000L,
) : WelredorSdk, Closeable {

    /**
     * Keeps only the application context and builds a RepositoryImpl keyed by the project id
     * string; base URLs, engine tracker and retry time keep their primary-constructor defaults.
     */
    constructor(
        context: Context,
        projectId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = listOf(),
        identity: String? = null,
        customAliases: List<Alias> = listOf()
    ) : this(
        context.applicationContext,
        projectId.toString(),
        apiKey.toString(),
        RepositoryImpl(projectId.toString(), context.applicationContext),
        aliasProviders,
        identity,
        customAliases
    )

    /**
     * Same as the overload above, but also takes an engine tracker and both base URLs. Because
     * engineTracker has no default, a call resolves to this overload only when engineTracker is
     * passed.
     */
    constructor(
        context: Context,
        projectId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = listOf(),
        identity: String? = null,
        customAliases: List<Alias> = listOf(),
        engineTracker: EngineTracker?,
        baseUrl: String = "https://api.sdk-vendor.example/v2.0/",
        cdnBaseUrl: String = "https://cdn.sdk-vendor.example/"
    ) : this(
        context.applicationContext,
        projectId.toString(),
        apiKey.toString(),
        RepositoryImpl(projectId.toString(), context.applicationContext),
        aliasProviders,
        identity,
        customAliases,
        baseUrl,
        cdnBaseUrl,
        engineTracker
    )

    /**
     * Holds the identity, title, URL and referrer set through the public setters, and is
     * registered with the alias service together with the caller's providers.
     */
    internal val defaultAliasProvider = DefaultAliasProvider()
    /**
     * A BehaviorSubject, so a late subscriber first gets the latest pair. The same instance is
     * handed to both the engine state manager and the third-party usage recorder.
     */
    internal val queryStatesSubject =
        BehaviorSubject.create<Pair<String, Map<String, QueryState>>>()
    /**
     * Also serves as the lock object that guards isInitialised.
     */
    private var queuedUpFunctions: MutableList<() -> Unit> = ArrayList()
    /**
     * Holds the init task and the main loop subscription. Disposing it in close() fires the loop's
     * doOnDispose, and initialize() refuses to run once it is disposed.
     */
    internal val disposables = CompositeDisposable()
    /**
     * Null means the cached value has not yet been read from the repository; the segment listener
     * overwrites it with every emission.
     */
    private var _currentSegments: List<Int>? = null
    private var _currentReactions: Map<String, List<Int>>? = null
    /**
     * Read and written only under the queuedUpFunctions lock. Once set to true it is never reset,
     * so later calls run directly even after the loop has been disposed.
     */
    private var isInitialised = false

    /**
     * Always replaced with a new value through metricUpdater. It is reset to SdkMetrics.initial()
     * when the loop is disposed and given the throwable in stopWithError.
     */
    var currentMetrics: SdkMetrics = SdkMetrics.initial()
        private set

    /**
     * Applies a transform function to the current metrics and stores the result; metricTracker
     * receives this object and uses it to publish its updates.
     */
    private val metricUpdater = object : MetricUpdater {
        override fun updateMetrics(func: (SdkMetrics) -> SdkMetrics) {
            currentMetrics = func(currentMetrics)
        }
    }

    /**
     * Like every lazy member here, it is created on first access, so referring to
     * userAgentProvider, which is declared below, is fine.
     */
    private val clientContextProvider by lazy { ClientContextProviderImpl(userAgentProvider) }

    private val userAgentProvider by lazy { UserAgentProviderImpl() }

    /**
     * One DAO instance is shared by the usage recorder, which writes to it, and the usage
     * publisher.
     */
    private val tpdUsageDao by lazy {
        database.tpdDao()
    }

    private val tpdUsagePublisher by lazy {
        ThirdPartyDataUsagePublisher(
            retrofit.create(ThirdPartyDataApi::class.java),
            tpdUsageDao,
            networkConnectivityProvider,
            networkErrorHandler,
            logger
        )
    }

    private val tpdUsageRecorder by lazy {
        // The trailing lambda supplies the current time, so the recorder's timestamps come from an
        // injectable clock.
        ThirdPartyDataUsageRecorder(queryStatesSubject, configProvider, errorReporter, tpdUsageDao, logger) { Date() }
    }

    private val errorDao by lazy {
        database.errorDao()
    }

    /**
     * Stores reported errors in errorDao; the ErrorPublisher built in initialize() reads the same
     * DAO.
     */
    private val errorReporter by lazy {
        ErrorReporter(
            context,
            errorDao,
            logger,
        )
    }

    private val networkConnectivityProvider by lazy {
        NetworkConnectivityProviderImpl(context, errorReporter)
    }

    private val logger by lazy {
        LoggerImpl()
    }

    /**
     * The lambda generates a new random UUID when a user id is needed; sessionIdProvider, the
     * event purger and both alias publishers all share this instance.
     */
    private val userIdStorage by lazy {
        UserIdProviderImpl(repository, logger) { UUID.randomUUID().toString() }
    }

    /**
     * The UUID generator and wall-clock lambdas are injected so that session ids and session
     * timing come from replaceable sources.
     */
    private val sessionIdProvider by lazy {
        SessionIdProviderImpl(
            repository,
            userIdStorage,
            configProvider,
            logger,
            { UUID.randomUUID().toString() },
            { System.currentTimeMillis() }
        )
    }

    private val geoInformationProvider by lazy {
        GeoInformationProviderImpl(retrofit.create(EventApi::class.java))
    }

    private val watsonInformationProvider by lazy {
        WatsonInformationProviderImpl(retrofit.create(EventApi::class.java))
    }

    /**
     * One storage instance backs both aliasProviderService and customAliasesProvider.
     */
    private val aliasStorage by lazy {
        AliasStorageImpl(database.aliasDao(), errorReporter, logger)
    }

    internal val aliasProviderService by lazy {
        AliasProviderService(aliasStorage, errorReporter)
    }

    private val customAliasesProvider by lazy {
        CustomAliasProvider(aliasStorage)
    }

    /**
     * Adapters added with add are consulted in the order added, before Moshi's built-in adapters;
     * UUIDAdapter is added with addLast, so it is consulted after all of them.
     */
    private val moshi by lazy {
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .add(DateAdapter())
            .add(PropertiesJsonAdapter())
            .addLast(UUIDAdapter)
            .build()
    }

    /**
     * A 1 MiB disk cache lives in cacheDir. Cache and header interceptors are application
     * interceptors, which run once per call; MetricInterceptor is a network interceptor, so it is
     * not invoked for responses served from the cache. Building this client also creates
     * metricTracker and, through it, the database.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .cache(Cache(context.cacheDir, CACHE_SIZE_IN_BYTES))
            .addInterceptor(OverrideCacheInterceptor)
            .addInterceptor(DefaultHeadersInterceptor(userAgentProvider, apiKey, context.packageName.orEmpty()))
            .addNetworkInterceptor(MetricInterceptor(metricTracker))
            .addLoggingInterceptor()
            .build()
    }

    private val currentSegmentsRepositoryAdapter by lazy {
        // Int::class.javaObjectType gives java.lang.Integer, which a generic List type argument
        // requires; Int::class.java would give primitive int.
        val listIntType = Types.newParameterizedType(List::class.java, Int::class.javaObjectType)
        repositoryAdapterFactory.adapter<List<Int>>(
            listIntType
        )
    }

    /**
     * Describes Map<String, List<Integer>>, the persisted form of the reactions map that is keyed
     * by query name.
     */
    private val currentReactionsRepositoryAdapter: RepositoryAdapter<Map<String, List<Int>>> by lazy {
        val mapStringToListIntType = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Types.newParameterizedType(
                List::class.java,
                Int::class.javaObjectType
            )
        )
        repositoryAdapterFactory.adapter<Map<String, List<Int>>>(mapStringToListIntType)
    }

    /**
     * Client for the main API base URL, while cdnRetrofit targets the CDN base. Both share the
     * same OkHttpClient and Moshi converter.
     */
    private val retrofit by lazy {
        createRetrofitBuilder(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    /**
     * Configuration and lookalike data are fetched through this CDN client.
     */
    private val cdnRetrofit by lazy {
        createRetrofitBuilder(cdnBaseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    internal val database by lazy {
        createDatabase(context, projectId)
    }

    internal val repositoryAdapterFactory by lazy {
        RepositoryAdapterFactory(repository, moshi, errorReporter)
    }

    private val networkErrorHandler by lazy {
        NetworkErrorHandlerImpl(
            networkConnectivityProvider,
            moshi.adapter(RequestError::class.java),
            logger,
            errorReporter,
            retryBaseTimeInMs
        )
    }

    internal val configProvider: ConfigProviderImpl by lazy {
        ConfigProviderImpl(
            projectId,
            cdnRetrofit.create(ConfigApi::class.java),
            repositoryAdapterFactory.adapter(SdkConfiguration::class.java),
            logger,
            networkErrorHandler
        )
    }

    /**
     * Uses its own Retrofit instance with the scalars converter, so the script body arrives as a
     * plain string rather than being parsed as JSON. It still goes through the shared
     * OkHttpClient.
     */
    internal val scriptProvider: ScriptProviderImpl by lazy {
        val scriptRetrofit = createRetrofitBuilder(cdnBaseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()

        ScriptProviderImpl(
            projectId,
            scriptRetrofit.create(ScriptApi::class.java),
            repository,
            configProvider,
            networkErrorHandler
        )
    }

    private val thirdPartyDataEventProcessor by lazy {
        ThirdPartyDataEventProcessorImpl(
            database.eventDao(),
            sessionIdProvider,
            clientContextProvider,
            configProvider,
            errorReporter
        )
    }

    /**
     * The fetched third-party data is persisted as a Pair of Map<String, String> and Map<String,
     * List<String>> through the repository adapter.
     */
    private val thirdPartyProvider by lazy {
        ThirdPartyDataProviderImpl(
            retrofit.create(ThirdPartyDataApi::class.java),
            sessionIdProvider,
            repositoryAdapterFactory.adapter(
                Types.newParameterizedType(
                    Pair::class.java,
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        String::class.java
                    ),
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        Types.newParameterizedType(List::class.java, String::class.java)
                    )
                )
            ),
            networkErrorHandler
        )
    }

    private val thirdPartyDataProcessor by lazy {
        ThirdPartyDataProcessorImpl(
            configProvider,
            thirdPartyProvider,
            thirdPartyDataEventProcessor,
            database.aliasDao(),
            logger
        )
    }

    private val lookalikeProvider by lazy {
        LookalikeDataProviderImpl(
            projectId,
            cdnRetrofit.create(LookalikeDataApi::class.java),
            sessionIdProvider,
            repositoryAdapterFactory.adapter(LookalikeData::class.java),
            networkErrorHandler
        )
    }

    /**
     * First accessed in initialize(), which pulls in most of the graph: the database, script and
     * config providers, fetcher and processors.
     */
    private val engine by lazy {
        val eventDao = database.eventDao()
        // One instance of each is shared between the fetcher and the engine
        val segmentEventProcessor = SegmentEventProcessorImpl(
            eventDao,
            sessionIdProvider,
            clientContextProvider,
            configProvider,
            logger
        )
        // This single instance is handed to both the EventFetcher and the EngineStateManager, so
        // both read and write the same stored (String, Date) pair.
        val latestEventTimeRepository = LatestEventTimeRepositoryImpl(
            repositoryAdapterFactory.adapter(
                Types.newParameterizedType(
                    Pair::class.java,
                    String::class.java,
                    Date::class.java
                )
            )
        )
        // java.lang.Long is used for the fetcher's persisted pair so that the type argument is the
        // boxed type and not primitive long.
        EngineStateManager(
            moshi,
            queryStatesSubject,
            sessionIdProvider,
            scriptProvider,
            configProvider,
            EventFetcher(
                sessionIdProvider,
                eventDao,
                retrofit.create(EventApi::class.java),
                repositoryAdapterFactory.adapter(
                    Types.newParameterizedType(
                        Pair::class.java,
                        String::class.java,
                        java.lang.Long::class.java
                    )
                ),
                latestEventTimeRepository,
                configProvider,
                lookalikeProvider,
                thirdPartyDataProcessor,
                segmentEventProcessor,
                networkConnectivityProvider,
                networkErrorHandler,
                metricTracker,
                errorReporter,
                logger
            ) { System.currentTimeMillis() },
            EventProcessor(
                sessionIdProvider,
                metricTracker,
                eventDao,
                logger
            ),
            segmentEventProcessor,
            lookalikeProvider,
            thirdPartyDataProcessor,
            thirdPartyDataEventProcessor,
            eventDao,
            database.aliasDao(),
            aliasProviders,
            defaultAliasProvider,
            repositoryAdapterFactory.adapter(
                Types.newParameterizedType(
                    Pair::class.java,
                    String::class.java,
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        QueryState::class.java
                    )
                )
            ),
            latestEventTimeRepository,
            networkConnectivityProvider,
            metricTracker,
            errorReporter,
            logger,
            engineTracker
        )
    }

    /**
     * Writes metrics to metricDao and pushes live values into currentMetrics through
     * metricUpdater. It wraps every public API call and feeds the network interceptor.
     */
    internal val metricTracker: MetricTrackerImpl by lazy {
        MetricTrackerImpl(database.metricDao(), metricUpdater, errorReporter, logger)
    }

    /**
     * Reads from the same metricDao that metricTracker writes to.
     */
    internal val metricPublisher: MetricPublisher by lazy {
        MetricPublisher(
            retrofit.create(MetricApi::class.java),
            database.metricDao(),
            networkErrorHandler,
            logger,
            configProvider,
            BuildConfig.ENABLE_METRIC_DATETIME
        )
    }

    internal val eventTrackerImpl: EventTrackerImpl by lazy {
        EventTrackerImpl(
            enricher = EventEnricherImpl(geoInformationProvider, watsonInformationProvider, configProvider),
            eventDao = database.eventDao(),
            sessionActivityTracker = sessionIdProvider,
            clientContextProvider = clientContextProvider,
            errorReporter = errorReporter,
            configProvider = configProvider,
            logger = logger
        )
    }

    /**
     * Takes only the second element of each engine query-state pair, the map of query states, so
     * the first access here also builds the engine.
     */
    private val triggersProviderImpl: TriggersProviderImpl by lazy {
        TriggersProviderImpl(
            reactions = engine.queryStatesObservable.map { it.second },
            configProvider = configProvider,
            errorReporter = errorReporter,
            logger = logger
        )
    }

    /**
     * This block must stay after the property declarations, because initializers run in order and
     * it uses disposables and the lazy delegates. The identity calls only go into the queue, since
     * isInitialised is still false. initialize() runs on the IO scheduler so the constructor does
     * not wait on disk or network, and any exception it throws ends in stopWithError, which drops
     * the queue.
     */
    init {
        identity?.let { this.setIdentity(it) }
        if (customAliases.isNotEmpty()) {
            this.setIdentity(customAliases)
        }
        Completable
            .fromCallable { initialize() }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = { stopWithError("Error initialising welredor", it) })
            .also { disposables.add(it) }
    }

    /**
     * Runs [func] right away once the SDK is initialised, otherwise keeps it (up to 500 calls)
     * until [completeQueue] is called.
     */
    internal fun queueFunction(func: () -> Unit) {
        // The decision is made under the lock, but func runs outside it. Once 500 closures are
        // held, further calls before initialisation are silently discarded; the 501st, for
        // example, never runs.
        val runNow = synchronized(queuedUpFunctions) {
            if (isInitialised) {
                true
            } else {
                if (queuedUpFunctions.size < 500) {
                    queuedUpFunctions.add(func)
                }
                false
            }
        }
        if (runNow) {
            func()
        }
    }

    /**
     * Runs queued closures in insertion order on the calling thread while holding the lock, so a
     * concurrent queueFunction waits and cannot overtake older calls. With false, the closures are
     * discarded. In both cases isInitialised becomes true, so later calls run immediately.
     */
    internal fun completeQueue(executeFunctions: Boolean) {
        synchronized(queuedUpFunctions) {
            if (executeFunctions) {
                queuedUpFunctions.forEach { it() }
            }
            queuedUpFunctions.clear()
            isInitialised = true
        }
    }

    /**
     * Current segments of this user. This can be empty if no segments have yet been received
     * from the server
     *
     * @return List of segment ids
     */
    override fun getCurrentSegments(): List<Int> {
        // Reads the persisted list only once; a missing value becomes an empty list, and from then
        // on the listener keeps the field current.
        if (_currentSegments == null) {
            _currentSegments = currentSegmentsRepositoryAdapter.get(KEY_CACHED_SEGMENTS) ?: listOf()
        }
        // The field is a mutable var, so it cannot be smart-cast; the error branch only satisfies
        // the non-null return type.
        return _currentSegments ?: error("Current segments is null")
    }

    /**
     * Current reactions for this user. This can be empty is no reactions have yet been received
     * from the server
     *
     * @return Map of query name to List of reaction ids
     */
    override fun getCurrentReactions(): Map<String, List<Int>> {
        // Same lazy load as segments, with an empty map when nothing has been stored.
        if (_currentReactions == null) {
            _currentReactions = currentReactionsRepositoryAdapter.get(KEY_CACHED_REACTIONS) ?: mapOf()
        }
        return _currentReactions ?: error("Current reactions is null")
    }

    override fun currentUserId(): String {
        return userIdStorage.userId()
    }

    /**
     * Set the user's identity
     *
     * @param identity A string to identity the user
     */
    fun setIdentity(identity: String) = metricTracker.trackApiCall(ApiFunction.SET_IDENTITY) {
        // The call is counted as an API call immediately, but the identity change is deferred
        // through the queue. The default provider and every extra provider receive the same
        // string.
        queueFunction {
            defaultAliasProvider.userId = identity
            aliasProviders.forEach { it.setIdentity(identity) }
        }
    }

    /**
     * Set user's custom identity aliases.
     *
     * @param aliases A list of alias name/tag pairs
     */
    fun setIdentity(aliases: List<Alias>) = metricTracker.trackApiCall(ApiFunction.SET_IDENTITIES) {
        // The whole list is passed to update on the custom alias provider once the queue allows
        // it.
        queueFunction {
            customAliasesProvider.update(aliases)
        }
    }

    /**
     * Runs [func] while tracking it as a call to the public API function [name].
     */
    override fun <T> trackApiCall(name: ApiFunction, func: () -> T): T = metricTracker.trackApiCall(name, func)

    /**
     * Returns a new delegating wrapper on each call, which exposes only the EventTracker interface
     * of the shared lazy instance.
     */
    fun eventTracker(): EventTracker = object : EventTracker by eventTrackerImpl {}

    /**
     * The same wrapping pattern as eventTracker(), so callers see only the TriggersProvider
     * interface.
     */
    fun triggersProvider(): TriggersProvider = object : TriggersProvider by triggersProviderImpl {}

    @Deprecated("Please use the PageTracker api to track page title.")
    fun setTitle(title: String?) = metricTracker.trackApiCall(ApiFunction.SET_TITLE) {
        // Only stores the value on the default alias provider; nothing is sent from here.
        queueFunction {
            defaultAliasProvider.title = title
        }
    }

    @Deprecated("Please use the PageTracker api to track page url.")
    fun setUrl(url: Uri?) = metricTracker.trackApiCall(ApiFunction.SET_URL) {
        queueFunction {
            defaultAliasProvider.url = url
        }
    }

    @Deprecated("Please use the PageTracker api to track page referrer.")
    fun setReferrer(referrer: Uri?) = metricTracker.trackApiCall(ApiFunction.SET_REFERRER) {
        queueFunction {
            defaultAliasProvider.referrer = referrer
        }
    }

    /**
     * The page tracker receives queueFunction, so its own work is held until initialisation just
     * like the SDK's setters.
     */
    fun trackPage(
        eventProperties: EventProperties? = null,
        title: String? = null,
        url: Uri? = null,
        referrer: Uri? = null
    ): PageTracker = metricTracker.trackApiCall<PageTracker>(
        ApiFunction.CREATE_PAGE_TRACKER,
    ) {
        PageTrackerImpl(
            this,
            queueFunction = ::queueFunction,
            eventProperties = eventProperties,
            title = title,
            url = url?.toString(),
            referrer = referrer?.toString()
        )
    }

    /**
     * INFO shows more log output when developer mode is on; WARN limits output otherwise.
     */
    fun setDeveloperMode(enable: Boolean) {
        if (enable) {
            logger.setLogLevel(Log.INFO)
        } else {
            logger.setLogLevel(Log.WARN)
        }
    }

    /**
     * Disposing first stops the main loop and runs its doOnDispose (metrics reset, queue dropped,
     * providers unregistered) before the database is closed underneath it.
     */
    override fun close() = metricTracker.trackApiCall(ApiFunction.CLOSE) {
        disposables.dispose()
        database.close()
    }

    private fun initialize() {
        // If close() ran before this IO task started, the check throws IllegalStateException,
        // which init's onError passes to stopWithError.
        check(!disposables.isDisposed) { "Welredor has already been initialized" }
        val requestErrorAdapter = moshi.adapter<RequestError>(RequestError::class.java)

        val eventsPublisher = EventPublisher(
            retrofit.create(EventApi::class.java),
            database.eventDao(),
            networkErrorHandler,
            metricTracker,
            logger,
            configProvider
        )

        val eventsPurger = EventPurger(userIdStorage, database.eventDao())

        val identifyApi = retrofit.create(IdentifyApi::class.java)
        val aliasPublisher = AliasPublisher(
            identifyApi,
            aliasProviders,
            userIdStorage,
            requestErrorAdapter,
            database.aliasDao(),
            networkErrorHandler,
            logger
        )
        val aliasPropertiesPublisher = AliasPropertiesPublisher(
            identifyApi,
            userIdStorage,
            requestErrorAdapter,
            database.aliasDao(),
            errorReporter,
            logger
        )
        val errorRecorder = ErrorPublisher(
            retrofit.create(ErrorApi::class.java),
            errorDao,
            networkConnectivityProvider,
            networkErrorHandler,
            logger
        )

        // Forces the lazy engine to be built here, on the IO thread, before the reactive chain is
        // assembled.
        val engine = engine

        try {
            // Each configuration becomes an enabled flag, and distinctUntilChanged ignores
            // repeats. switchMapCompletable disposes the running branch when the flag flips: going
            // from true to false stops every poller and then runs the disabled branch.
            configProvider.configuration
                .map { isEnabled(it) }
                .distinctUntilChanged()
                .switchMapCompletable { isEnabled ->
                    if (isEnabled) {
                        logger.d("Enabling SDK operations")

                        // Providers are registered before aliases are published. Errors are
                        // reported and turned into completion so that the merge keeps running.
                        val registerDefaultAndExtraAliasProviders = Completable.fromAction {
                            registerAliasProviders(aliasProviderService)
                        }
                            .andThen(aliasPublisher.pollAndPublishAliases())
                            .reportAndCompleteIfError("Error while publishing aliases")

                        val registerCustomAliases = Completable.fromAction {
                            customAliasesProvider.registerAndSyncCustomAliases(aliasPropertiesPublisher)
                        }.reportAndCompleteIfError("Error while publishing custom aliases")

                        // Loads the script named welredor.js relative to filesDir; a failure is
                        // reported but does not end the loop.
                        val loadAndRunScript = scriptProvider.loadScript(context.filesDir, "welredor.js")
                            .doOnSuccess { logger.v("Checking if script has loaded ...") }
                            .reportAndCompleteIfError("Error while loading and running script")

                        val registerStoreAdapters = Completable.fromAction {
                            engine.loadAndRegisterStores(context.filesDir, projectId)
                        }.reportAndCompleteIfError("Error registering persistent store adapter")

                        // The merge subscribes to its sources in list order, so the synchronous
                        // fromAction steps above it, such as store and alias registration, run
                        // before the queued calls are replayed. An error from any source not
                        // wrapped in reportAndCompleteIfError fails the whole loop and leads to
                        // stopWithError.
                        Completable.merge(
                            listOf(
                                registerStoreAdapters,
                                eventsPublisher.pollAndPublishEventOperations(),
                                eventsPurger.pollAndPurgeEventsOnIdentityChange(),
                                registerDefaultAndExtraAliasProviders,
                                registerCustomAliases,
                                loadAndRunScript,
                                // Run the calls queued up before initialisation
                                Completable.fromAction { completeQueue(true) },
                                errorRecorder.pollAndPublishErrors(),
                                listenForSegmentChanges(),
                                listenForReactionChanges(),
                                metricPublisher.pollAndPublishMetrics(),
                                tpdUsageRecorder.poll(),
                                tpdUsagePublisher.poll()
                            )
                        )
                    } else { // Else SDK not enabled
                        // The disabled branch does not call completeQueue, so calls made earlier
                        // stay queued (up to 500) until the configuration enables the SDK.
                        Completable.fromAction {
                            logger.d("Welredor not enabled for platform")
                            registerAliasProviders(null)
                        }
                    }
                }
                // Disposing the subscription
                .doOnDispose {
                    // Clearing the queue here also sets isInitialised, so calls made after
                    // disposal run directly instead of waiting.
                    metricUpdater.updateMetrics { SdkMetrics.initial() }

                    completeQueue(false)

                    // Unregister any external alias providers
                    registerAliasProviders(null)
                }
                .also {
                    // An error escaping the main loop unregisters providers, drops the queue and
                    // records the error in metrics.
                    disposables.add(it.subscribeBy(onError = { throwable ->
                        stopWithError("Unhandled error in main reactive loop", throwable)
                    }))
                }
        } catch (e: Throwable) {
            // Catches failures thrown while the chain is being built, such as from lazy
            // construction, before any subscription exists.
            stopWithError("Unhandled error starting main reactive loop", e)
        }
    }

    /**
     * Also releases the queue by discarding it, so later API calls run directly and are not kept
     * forever.
     */
    private fun stopWithError(errorMessage: String, throwable: Throwable) {
        registerAliasProviders(null)
        completeQueue(false)
        errorReporter.report(errorMessage, throwable)
        metricUpdater.updateMetrics { it.copy(error = throwable) }
    }

    /**
     * Reports the error and then completes normally, so one failing task does not end the
     * surrounding merge.
     */
    private fun Completable.reportAndCompleteIfError(errorMessage: String): Completable {
        return doOnError { errorReporter.report(errorMessage, it) }
            .onErrorComplete()
    }

    /**
     * Passing null unregisters the default provider and every extra provider.
     */
    internal fun registerAliasProviders(service: AliasProviderService?) {
        defaultAliasProvider.register(service)
        aliasProviders.forEach {
            it.register(service)
        }
    }

    /**
     * @return `false` if SDK should be disabled, `true` if it should be enabled.
     */
    private fun isEnabled(config: SdkConfiguration): Boolean {
        // If the app's own package cannot be found, the version name becomes an empty string when
        // passed on.
        val versionName: String? = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        // The enable decision depends on the device manufacturer, OS release, package name, app
        // version, the SDK's version constant and the fetched configuration.
        return isSdkEnabled(
            Build.MANUFACTURER,
            Build.VERSION.RELEASE,
            context.packageName,
            versionName ?: "",
            "1.4.4",
            config
        )
    }

    /**
     * Every Retrofit instance shares one OkHttpClient, and the RxJava2 adapter lets API interfaces
     * return Rx types. Each caller adds its own converter.
     */
    private fun createRetrofitBuilder(baseUrl: String): Retrofit.Builder =
        Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    /**
     * Each emission updates the in-memory cache and is persisted; errors are reported and the
     * stream completes instead of failing the merge.
     */
    private fun listenForReactionChanges() = triggersProviderImpl
        .queryReactionsObservable(Option.empty())
        .doOnNext { _currentReactions = it }
        .doOnNext { currentReactionsRepositoryAdapter.store(KEY_CACHED_REACTIONS, it) }
        .doOnError { errorReporter.report("Error listening for reaction changes", it) }
        .ignoreElements()
        .onErrorComplete()

    /**
     * Same pattern as reactions: the in-memory cache is updated first, then the value is stored
     * under KEY_CACHED_SEGMENTS.
     */
    private fun listenForSegmentChanges() = triggersProviderImpl.querySegmentsObservable()
        .doOnNext { _currentSegments = it }
        .doOnNext {
            currentSegmentsRepositoryAdapter.store(
                KEY_CACHED_SEGMENTS,
                it
            )
        }
        .doOnError { errorReporter.report("Error listening for segment changes", it) }
        .ignoreElements()
        .onErrorComplete()

    /**
     * Builder class for [Welredor].
     *
     * Constructs [Welredor] instance.
     */
    class Builder {
        // Required values stay null until build() checks them.
        private var context: Context? = null
        private var apiKey: UUID? = null
        private var projectId: UUID? = null
        // Each call appends to the list, and duplicates are kept.
        private val customAliases = mutableListOf<Alias>()
        private val aliasProviders = mutableListOf<AliasProvider>()
        private var identity: String? = null

        fun context(context: Context) = apply { this.context = context }
        fun projectId(projectId: UUID) = apply { this.projectId = projectId }
        fun apiKey(apiKey: UUID) = apply { this.apiKey = apiKey }
        fun identity(identity: String) = apply { this.identity = identity }
        fun aliasProvider(aliasProvider: AliasProvider) = apply { aliasProviders.add(aliasProvider) }
        fun customAlias(alias: Alias) = apply { customAliases.add(alias) }

        // Throws IllegalStateException if the context, project id or API key is missing. It uses
        // the UUID overload, so the default URLs and no engine tracker apply.
        fun build(): Welredor {
            val context = checkNotNull(context) { "Context must be set" }
            val projectId = checkNotNull(projectId) { "ProjectId must be set" }
            val apiKey = checkNotNull(apiKey) { "ApiKey must be set" }

            return Welredor(
                context = context,
                projectId = projectId,
                apiKey = apiKey,
                aliasProviders = aliasProviders,
                identity = identity,
                customAliases = customAliases
            )
        }
    }

    companion object {
        /**
         * 1048576 bytes = 1024 × 1024, which is a 1 MiB HTTP cache.
         */
        private const val CACHE_SIZE_IN_BYTES = 1048576L
        /**
         * Repository keys for the persisted reactions and segments.
         */
        private const val KEY_CACHED_REACTIONS = "cachedReactions"
        private const val KEY_CACHED_SEGMENTS = "cachedSegments"

        /**
         * One database file per project, named after the project id. A version 1 database is
         * dropped and rebuilt, 2 to 3 is migrated, and any downgrade wipes the data.
         */
        private fun createDatabase(context: Context, projectId: String): WelredorDb =
            Room.databaseBuilder(context, WelredorDb::class.java, "$projectId.db")
                .fallbackToDestructiveMigrationFrom(1)
                .addMigrations(WelredorDb.MIGRATION_2_3)
                .fallbackToDestructiveMigrationOnDowngrade()
                .build()

        /**
         * Uses its own database instance and closes it even if clearing fails, then clears the
         * project's repository. It does not touch any running Welredor instance.
         */
        fun clearPersistentData(context: Context, projectId: UUID) {
            val db = createDatabase(context, projectId.toString())

            try {
                db.clearAllTables()
            } finally {
                db.close()
            }

            RepositoryImpl(projectId.toString(), context).clear()
        }
    }

    /**
     * Creates the wrapped action only once the queue allows it. A close() that arrives earlier is
     * remembered, so the action is closed as soon as it is created.
     */
    private inner class WrappedTriggerAction(
        func: () -> TriggerAction,
    ) : TriggerAction {
        private var triggerAction: TriggerAction? = null
        private var isClosed: Boolean = false

        init {
            queueFunction {
                triggerAction = func()

                if (isClosed) triggerAction?.close()
            }
        }

        /**
         * Both the flag and the queued close are needed: the queued close covers an action that
         * already exists, and the flag covers one created later.
         */
        override fun close() = metricTracker.trackApiCall(ApiFunction.CLOSE_TRIGGER) {
            isClosed = true

            queueFunction {
                triggerAction?.close()
            }
        }
    }
}
