package com.welredor.android.metrics

import okhttp3.Interceptor
import okhttp3.Response

/** Counts the SDK's requests that reach the network, by path. */
class MetricInterceptor(private val metricTracker: MetricTrackerImpl) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        metricTracker.record("request:${chain.request().url().encodedPath()}")
        return chain.proceed(chain.request())
    }
}
