/*
 * Passes the identity, which may be null, to aliasPublisherImpl.setIdentity through
 * welredor.queueFunction.
 */
package com.welredor.android

internal class SetIdentityTask(private val welredor: Welredor, private val identity: String?) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.aliasPublisherImpl.setIdentity(identity)
        }
    }
}
