package com.welredor.android.identify.api

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

interface IdentifyApi {
    @POST("identify")
    fun identify(@Body body: IdentifyBody): Completable

    @POST("alias-properties")
    fun publishAliasProperties(@Body body: IdentifyBody): Completable
}

/** The user and the aliases that go with it (a null value clears an alias). */
data class IdentifyBody(val userId: String, val aliases: Map<String, String?>)
