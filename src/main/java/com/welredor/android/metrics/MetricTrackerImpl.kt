package com.welredor.android.metrics

import com.welredor.android.common.Logger
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.metrics.db.MetricDao
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.Date

/** Counts the calls of the SDK's functions and requests, in the database. */
class MetricTrackerImpl(
    private val metricDao: MetricDao,
    private val metricUpdater: MetricUpdater,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) {
    /** Runs func and counts the call; a failure of func is reported, and thrown on. */
    fun <T> trackApiCall(name: ApiFunction, func: () -> T): T {
        record(name.name)
        return try {
            func()
        } catch (e: Throwable) {
            errorReporter.report("Error in $name", e)
            throw e
        }
    }

    /** Counts one call of the named function or request, off the calling thread. */
    fun record(name: String) {
        val at = Date()
        Completable.fromAction { metricDao.record(name, at) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { logger.e("Could not count $name", it) })
    }
}
