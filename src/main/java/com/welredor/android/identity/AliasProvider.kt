package com.welredor.android.identity

import com.welredor.android.identify.AliasProviderService

/**
 * A source of one alias of the user (an advertising id, say). Its value is kept until the SDK
 * registers the provider, and from then on every change reaches the SDK's alias storage.
 */
open class AliasProvider(val name: String) {
    private var service: AliasProviderService? = null
    private var alias: String? = null
    private var identity: String? = null

    /** The user's identity, which goes with this provider's alias. */
    fun setIdentity(identity: String) {
        this.identity = identity
    }

    fun register(service: AliasProviderService?) {
        synchronized(this) {
            this.service = service
            service?.store(name, alias)
        }
    }

    protected fun setAlias(value: String?) {
        val s = synchronized(this) {
            alias = value
            service
        }
        s?.store(name, value)
    }

    protected fun clearAlias() = setAlias(null)

    protected fun reportError(throwable: Throwable) {
        synchronized(this) { service }?.reportError("Error in alias provider $name", throwable)
    }
}
