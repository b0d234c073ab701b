/*
 * Sends locally stored, unpublished error reports to the error API whenever the device is
 * connected. Connectivity changes drive `publish`, and each switch to connected starts
 * `doPublishErrors`. That method follows the DAO's stream of unpublished rows and sends each batch
 * one error at a time through `publishError`. An error is marked reported once it is delivered or
 * the server rejects it with a client error. Any other failure is swallowed, so one bad send does
 * not stop the rest of the batch or the outer stream.
 */
package com.welredor.android.errorreporting

import android.database.sqlite.SQLiteBlobTooBigException
import com.welredor.android.common.Logger
import com.welredor.android.common.isClientError
import com.welredor.android.common.log
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.errorreporting.api.model.ReportErrorBody
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Flowable
import retrofit2.HttpException

internal class ErrorPublisher(
    private val api: ErrorApi,
    private val dao: ErrorDao,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {

    /**
     * A disconnect makes `switchMapCompletable` dispose the in-flight publishing. A reconnect then
     * starts a fresh query, because `distinctUntilChanged` lets only real state changes through.
     */
    internal fun publish(): Completable =
        networkConnectivityProvider.observable
            .map { it.isConnected() }
            .distinctUntilChanged()
            .switchMapCompletable { connected ->
                if (connected) {
                    doPublishErrors()
                } else {
                    // Never completes, so the chain stays idle while offline until the next
                    // connectivity change replaces it.
                    Completable.never()
                }
            }

    private fun doPublishErrors(): Completable =
        dao.unpublishedErrors()
            .doOnError { error ->
                if (error is SQLiteBlobTooBigException) {
                    // A row too large to read fails the query, so every stored error is deleted
                    // before the stream is replaced with an empty one below.
                    dao.deleteAllErrors()
                }
            }
            .onErrorResumeNext { _: Throwable -> Flowable.empty<List<ErrorEntity>>() }
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish errors")
            .flatMapCompletable { errors ->
                Completable.concat(errors.map { publishError(it) })
            }

    /**
     * Completes even on failure. Retries are left to the network handler, which waits for
     * connectivity.
     */
    private fun publishError(error: ErrorEntity): Completable =
        api.reportError(error.toReportErrorBody())
            .toSingleDefault(true)
            .compose(networkErrorHandler.retryWhenConnected())
            .ignoreElement()
            .doOnError { e ->
                if (e is HttpException && e.code().isClientError) {
                    // A 4xx means the server refused this report, so it is marked reported rather
                    // than being resent on every later pass.
                    dao.setReported(error.id)
                }
            }
            .doOnComplete {
                dao.setReported(error.id)
            }
            .onErrorComplete()

    /**
     * Arguments are positional, so their order must match the `ReportErrorBody` constructor.
     */
    private fun ErrorEntity.toReportErrorBody() =
        ReportErrorBody(
            userId,
            domain,
            url,
            referrer,
            errorMessage,
            stackTrace,
            additionalDetails,
            userAgent
        )
}
