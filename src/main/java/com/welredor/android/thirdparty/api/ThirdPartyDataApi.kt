package com.welredor.android.thirdparty.api

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ThirdPartyDataApi {
    /** The third-party data known of the user. */
    @GET("users/{userId}/third-party-data")
    fun thirdPartyData(@Path("userId") userId: String): Single<ThirdPartyData>

    @POST("third-party-data/usage")
    fun publishUsage(@Body body: TpdUsageBody): Completable
}

/** Attributes (name → value) and lists (name → values) of a user's third-party data. */
data class ThirdPartyData(
    val attributes: Map<String, String> = emptyMap(),
    val lists: Map<String, List<String>> = emptyMap()
)

/** Uses of third-party queries: query name → times used. */
data class TpdUsageBody(val usage: Map<String, Int>)
