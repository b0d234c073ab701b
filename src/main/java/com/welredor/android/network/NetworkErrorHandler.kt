package com.welredor.android.network

import com.squareup.moshi.JsonAdapter
import com.welredor.android.common.Logger
import com.welredor.android.common.isClientError
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Flowable
import io.reactivex.SingleTransformer
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Retries a request that failed for want of the network. */
interface NetworkErrorHandler {
    fun <T> retryWhenConnected(): SingleTransformer<T, T>
}

/**
 * A request that fails with an I/O error is tried again once the device is online, after a delay
 * that doubles each time, at most MAX_RETRIES times. An HTTP error is logged with the server's
 * error body and not retried.
 */
class NetworkErrorHandlerImpl(
    private val connectivity: NetworkConnectivityProvider,
    private val requestErrorAdapter: JsonAdapter<RequestError>,
    private val logger: Logger,
    private val errorReporter: ErrorReporter,
    private val retryBaseTimeInMs: Long
) : NetworkErrorHandler {

    override fun <T> retryWhenConnected(): SingleTransformer<T, T> = SingleTransformer { upstream ->
        upstream
            .doOnError { logHttpError(it) }
            .retryWhen { errors ->
                errors.zipWith(Flowable.range(1, MAX_RETRIES + 1)) { e, attempt -> e to attempt }
                    .flatMap { (e, attempt) ->
                        if (e !is IOException || attempt > MAX_RETRIES) {
                            Flowable.error<Any>(e)
                        } else {
                            connectivity.observable.filter { it.isConnected() }.firstOrError().toFlowable()
                                .delay(retryBaseTimeInMs shl (attempt - 1), TimeUnit.MILLISECONDS)
                                .map { it as Any }
                        }
                    }
            }
    }

    private fun logHttpError(e: Throwable) {
        if (e is HttpException) {
            val body = try {
                e.response()?.errorBody()?.string()?.let { requestErrorAdapter.fromJson(it) }
            } catch (parse: Exception) {
                null
            }
            logger.d("HTTP ${e.code()}: ${body?.message ?: e.message()}")
            if (!e.code().isClientError) errorReporter.report("Server error ${e.code()}", e)
        }
    }

    private companion object {
        const val MAX_RETRIES = 3
    }
}
