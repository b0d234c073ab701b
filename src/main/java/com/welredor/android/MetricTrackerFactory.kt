/*
 * Builds a MetricTrackerImpl from welredor's stores, providers and metric updater. Query states
 * reach the tracker through MetricTrackerStateSelector.
 */
package com.welredor.android

import com.welredor.android.metrics.MetricTrackerImpl

import com.squareup.moshi.Types

internal class MetricTrackerFactory(private val welredor: Welredor) : () ->
MetricTrackerImpl {
    override fun invoke(): MetricTrackerImpl {
        // The lazy config provider holds this factory, not a value, so config is read later
        // through it.
        return MetricTrackerImpl(
            queryStatesObservable = welredor.queryStatesSubject.map(
                MetricTrackerStateSelector
            ),
            lazyConfigProvider = MetricTrackerLazyConfigProvider(this),
            lazyUserIdProvider = welredor.userIdStorage,
            dataSerializer = welredor.repositoryAdapterFactory.adapter(
                Types.newParameterizedType(
                    Pair::class.java,
                    String::class.java,
                    java.lang.Integer::class.java
                )
            ),
            eventDao = welredor.database.eventDao(),
            metricDao = welredor.database.metricDao(),
            clientContextProvider = welredor.clientContextProvider,
            errorReporter = welredor.errorReporter,
            logger = welredor.logger,
            funcIntProvider = MetricTrackerIntProvider,
            funcDateProvider = MetricTrackerDateProvider,
            metricsUpdater = welredor.metricUpdater
        )
    }
}
