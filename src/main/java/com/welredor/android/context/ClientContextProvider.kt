package com.welredor.android.context

import com.welredor.android.common.UserAgentProvider

/** The context an event happens in: the user agent and the page in view. */
interface ClientContextProvider {
    fun clientContext(): Map<String, String>
}

/** Keeps the page in view. */
interface ClientContextRecorder {
    fun recordPage(title: String?, url: String?, referrer: String?)
}

class ClientContextProviderImpl(private val userAgentProvider: UserAgentProvider) : ClientContextProvider, ClientContextRecorder {
    @Volatile
    private var page: Map<String, String> = emptyMap()

    override fun recordPage(title: String?, url: String?, referrer: String?) {
        page = listOfNotNull(title?.let { "title" to it }, url?.let { "url" to it }, referrer?.let { "referrer" to it }).toMap()
    }

    override fun clientContext(): Map<String, String> = page + ("userAgent" to userAgentProvider.userAgent)
}
