package com.welredor.android

import android.util.Log
import com.welredor.android.errorreporting.ErrorPublisher
import io.reactivex.Completable
import okhttp3.OkHttpClient

/** Logs each SDK request and its answer in a debug build. */
internal fun OkHttpClient.Builder.addLoggingInterceptor(): OkHttpClient.Builder = apply {
    if (BuildConfig.DEBUG) {
        addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            Log.d("Welredor", "${chain.request().method()} ${chain.request().url()} -> ${response.code()}")
            response
        }
    }
}

/** The main loop's name for publishing the stored errors. */
internal fun ErrorPublisher.pollAndPublishErrors(): Completable = publish()

/** Runs the action when the Completable completes. */
internal fun Completable.doOnSuccess(action: () -> Unit): Completable = doOnComplete { action() }
