/*
 * Publishes counted calls on a timer. Each configuration emission restarts an interval of
 * publishIntervalInSeconds on the IO scheduler, and each tick reads the metrics with unpublished
 * calls and sends them one batch at a time. After a successful send, each metric's unpublished
 * count drops by exactly the count that was sent, so calls recorded in the meantime remain. A
 * failure is logged and swallowed, which leaves the counts for the next tick.
 */
package com.welredor.android.metrics

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.metrics.api.MetricsBody
import com.welredor.android.metrics.db.MetricDao
import com.welredor.android.metrics.db.MetricEntity
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** Sends the counted calls to the API at the configured interval. */
class MetricPublisher(
    private val api: MetricApi,
    private val metricDao: MetricDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger,
    private val configProvider: ConfigProvider,
    private val enableDatetime: Boolean?
) {
    fun pollAndPublishMetrics(): Completable =
        configProvider.configuration
            .switchMap { io.reactivex.Observable.interval(it.publishIntervalInSeconds, TimeUnit.SECONDS, Schedulers.io()) }
            .map { metricDao.unpublishedList() }
            .filter { it.isNotEmpty() }
            .concatMapCompletable { publish(it) }

    private fun publish(metrics: List<MetricEntity>): Completable =
        api.publishMetrics(
            MetricsBody(
                metrics.associate { it.name to it.unpublishedCalls },
                if (enableDatetime == true) metrics.associate { it.name to it.lastCalledAt.time } else null
            )
        )
            .toSingleDefault(true)
            .compose(networkErrorHandler.retryWhenConnected())
            .ignoreElement()
            .observeOn(Schedulers.io())
            .doOnComplete { metrics.forEach { metricDao.markPublished(it.name, it.unpublishedCalls) } }
            .doOnError { logger.e("Could not publish metrics", it) }
            .onErrorComplete()
}
