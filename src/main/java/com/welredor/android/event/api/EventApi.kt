package com.welredor.android.event.api

import com.welredor.android.engine.model.QueryState
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface EventApi {
    @POST("events")
    fun publishEvents(@Body body: EventBatch): Completable

    /** The user's query states, evaluated on the events the API has of the user. */
    @GET("users/{userId}/query-states")
    fun queryStates(@Path("userId") userId: String): Single<Map<String, QueryState>>

    /** Where the request comes from (country, region, city). */
    @GET("geo")
    fun geo(): Single<Map<String, String>>

    /** The topics of a page. */
    @GET("watson")
    fun watson(@Query("url") url: String): Single<Map<String, String>>
}

data class EventBatch(val events: List<EventBody>)

data class EventBody(
    val id: Long,
    val userId: String,
    val sessionId: String,
    val name: String,
    val properties: Map<String, Any?>,
    val context: Map<String, String>,
    val createdAt: Long
)
