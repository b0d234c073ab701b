package com.welredor.android.network

import com.welredor.android.common.UserAgentProvider
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the headers every SDK request carries: user agent, API key and the app's package. */
class DefaultHeadersInterceptor(
    private val userAgentProvider: UserAgentProvider,
    private val apiKey: String,
    private val packageName: String
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", userAgentProvider.userAgent)
                .header("X-Api-Key", apiKey)
                .header("X-App-Package", packageName)
                .build()
        )
}

/**
 * Makes a cached GET answer be checked with the server before it is used, so a changed
 * configuration or script is seen at once while an unchanged one comes back as 304.
 */
object OverrideCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return if (request.method() == "GET") {
            chain.proceed(request.newBuilder().cacheControl(CacheControl.Builder().noCache().build()).build())
        } else {
            chain.proceed(request)
        }
    }
}
