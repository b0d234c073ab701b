package com.welredor.android.identify

import android.net.Uri
import com.welredor.android.identity.AliasProvider

/** The SDK's own alias: the identity the app sets; the page fields are kept for old callers. */
class DefaultAliasProvider : AliasProvider("userId") {
    var userId: String? = null
        set(value) {
            field = value
            setAlias(value)
        }
    var title: String? = null
    var url: Uri? = null
    var referrer: Uri? = null
}
