package com.welredor.android.common

import android.os.Build

/** The user agent the SDK's requests and reports carry. */
interface UserAgentProvider {
    val userAgent: String
}

class UserAgentProviderImpl : UserAgentProvider {
    override val userAgent: String =
        "Welredor-Android/1.4.4 (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
}
