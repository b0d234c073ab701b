package com.welredor.android.errorreporting

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.welredor.android.common.Logger
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.util.Date

/** Keeps the SDK's errors for ErrorPublisher to report. It never throws. */
interface ErrorReporter {
    fun report(message: String, throwable: Throwable?)
}

/**
 * The reporter the SDK starts with: it stores each error (not HTTP errors, which the server
 * already knows) with the app and device it happened on, off the calling thread.
 */
fun ErrorReporter(context: Context, dao: ErrorDao, logger: Logger): ErrorReporter {
    val appVersion = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    } ?: ""
    return object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) {
            if (throwable is HttpException) return
            logger.e(message, throwable)
            Completable.fromAction {
                dao.reportError(
                    ErrorEntity(
                        reportedAt = Date(),
                        reported = false,
                        userId = "",
                        domain = "${context.packageName} ($appVersion)",
                        url = "${Build.MANUFACTURER} (${Build.VERSION.RELEASE})",
                        referrer = "",
                        errorMessage = message.take(MAX_MESSAGE),
                        stackTrace = throwable?.stackTraceToString(),
                        additionalDetails = "Android SDK v1.4.4 (24)",
                        userAgent = ""
                    )
                )
            }.subscribeOn(Schedulers.io()).subscribe({}, { logger.e("Could not store an error", it) })
        }
    }
}

private const val MAX_MESSAGE = 10_240
