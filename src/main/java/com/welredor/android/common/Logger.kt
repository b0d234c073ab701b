package com.welredor.android.common

import android.util.Log
import com.welredor.android.BuildConfig
import io.reactivex.Flowable

/** The SDK's log. */
interface Logger {
    fun v(message: String)
    fun d(message: String)
    fun e(message: String, throwable: Throwable?)
}

/** Logs through android.util.Log at or above the level set (WARN unless changed). */
class LoggerImpl : Logger {
    private var level = BuildConfig.DEFAULT_LOG_LEVEL

    fun setLogLevel(level: Int) {
        this.level = level
    }

    override fun v(message: String) {
        if (level <= Log.VERBOSE) Log.v(TAG, message)
    }

    override fun d(message: String) {
        if (level <= Log.DEBUG) Log.d(TAG, message)
    }

    override fun e(message: String, throwable: Throwable?) {
        if (level <= Log.ERROR) Log.e(TAG, message, throwable)
    }

    private companion object {
        const val TAG = "Welredor"
    }
}

/** Logs the message on each item. */
fun <T> Flowable<T>.log(logger: Logger, message: String): Flowable<T> = doOnNext { logger.d(message) }

/** True for an HTTP status of the 4xx range. */
val Int.isClientError: Boolean get() = this in 400..499
