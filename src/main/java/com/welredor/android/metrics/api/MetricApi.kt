package com.welredor.android.metrics.api

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

interface MetricApi {
    @POST("metrics")
    fun publishMetrics(@Body body: MetricsBody): Completable
}

/** Calls per function or request since the last publish (and when, if asked). */
data class MetricsBody(val calls: Map<String, Long>, val lastCalledAt: Map<String, Long>?)
