/*
 * Retrofit declaration of the request that fetches a project's script by project id, returned as
 * text.
 */
package com.welredor.android.engine.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface ScriptApi {
    @GET("{projectId}/welredor.js")
    fun script(@Path("projectId") projectId: String): Single<String>
}
