/*
 * Stores an error report locally, subject to a per-period quota, for later upload. `report`
 * returns at once without a kept disposable. It zips the first user id, SDK configuration and
 * script header, then counts stored errors against a time cutoff. It inserts a new unreported row
 * only under the quota, then drops rows by that same cutoff. Failures in the chain are logged
 * rather than thrown, and synchronous failures while wiring the chain are caught and logged too.
 */
package com.welredor.android.errorreporting

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.Logger
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.engine.ScriptProvider
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.identify.UserIdProvider
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.subscribeBy
import retrofit2.HttpException
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date
import kotlin.text.RegexOption.DOT_MATCHES_ALL

internal class ErrorReporterImpl(
    private val configProvider: ConfigProvider,
    private val scriptProvider: ScriptProvider,
    private val dao: ErrorDao,
    private val userIdProvider: UserIdProvider,
    private val userAgentProvider: UserAgentProvider,
    private val manufacturer: String,
    private val osVersion: String,
    private val appId: String,
    private val appVersion: String,
    private val logger: Logger,
    private val currentTimeFunc: () -> Long
) : ErrorReporter {

    override fun report(message: String, throwable: Throwable?) {
        // HTTP errors are not reported
        if (throwable is HttpException) return

        // Only errors raised while building or subscribing reach this catch. Failures inside the
        // stream go to `onError` below.
        try {
            // `firstOrError` takes just the current value. A source that completes empty fails the
            // whole report, which is then logged.
            val userId: Single<String> =
                userIdProvider
                    .userIdObservable()
                    .firstOrError()

            val configuration: Single<SdkConfiguration> =
                configProvider
                    .configuration
                    .firstOrError()

            val scriptHeader: Single<String> =
                scriptProvider
                    .script
                    .firstOrError()
                    .map { s ->
                        SCRIPT_HEADER_REGEX.matchEntire(s).toOption()
                            .map { headerMatches ->
                                headerMatches.groupValues.last().take(MAX_EXTRACTED_HEADER_SIZE)
                            }
                            .getOrElse { "" }
                    }
                    .onErrorReturn { "" }

            // Nothing happens until all three sources have produced a value.
            Singles
                .zip(userId, configuration, scriptHeader)
                .flatMapCompletable { (uid, config, headerContents) ->

                    val numberOfExistingErrorsWithinPeriod =
                        currentTimeFunc().minus(config.errorQuotaPeriodInSeconds * 1000L)
                            .let { windowStart ->
                                val beforeTime = Date(windowStart)
                                // The cutoff is now minus the quota period in milliseconds. For
                                // example, a 60-second period at now=100000 gives Date(40000).
                                dao.countErrors(beforeTime)
                                    .firstOrError()
                                    .doOnSuccess { count ->

                                        if (count < config.errorQuotaLimit) {
                                            // The clock is read again here, so the stored time
                                            // reflects when the row is written.
                                            val currentTime = currentTimeFunc()
                                            // The `domain`, `url` and `referrer` columns carry app
                                            // id/version, device maker/OS version and the script
                                            // header. The message is cut to 10,240 characters, and
                                            // the stack trace is null without a throwable.
                                            val reportError =
                                                ErrorEntity(
                                                    reportedAt = Date(currentTime),
                                                    reported = false,
                                                    userId = uid,
                                                    domain = "$appId ($appVersion)",
                                                    url = "$manufacturer ($osVersion)",
                                                    referrer = headerContents,
                                                    errorMessage = message.take(MAX_SIZE),
                                                    stackTrace = throwable?.stackTraceToString(),
                                                    additionalDetails = "Android SDK v1.4.4 (24)",
                                                    userAgent = userAgentProvider.userAgent
                                                )
                                            // Saved with reported=false, so it is picked up by the
                                            // DAO's unpublished-errors query.
                                            dao.reportError(reportError)
                                        }

                                        // Runs whether or not the quota allowed the insert,
                                        // pruning with the same cutoff used for counting.
                                        dao.dropErrors(beforeTime)
                                    }
                            }

                    // The count itself is discarded. Only success or failure is passed on.
                    numberOfExistingErrorsWithinPeriod.ignoreElement()
                }
                .subscribeBy(
                    onError = {
                        logger.e("Could not report error", it)
                    },
                    onComplete = {}
                )
        } catch (crash: Throwable) {
            logger.e("Unhandled exception starting reporting error", crash)
        }
    }

    /**
     * Writes the full trace, including causes, into an in-memory buffer and decodes it as UTF-8.
     */
    private fun Throwable.stackTraceToString(): String {
        val output = ByteArrayOutputStream()
        val writer = PrintStream(output)
        printStackTrace(writer)
        return output.toString("UTF-8")
    }

    companion object {
        /**
         * Character limit applied to the error message.
         */
        private const val MAX_SIZE = 10_240
        /**
         * Character limit for the extracted script header.
         */
        const val MAX_EXTRACTED_HEADER_SIZE = 100

        // captures the text of a leading "/*! ... */" script header
        private val SCRIPT_HEADER_REGEX = "/\\*\\! (.*) \\*/.*".toRegex(DOT_MATCHES_ALL)
    }
}
