/*
 * Calls welredor.completeQueue with false, then clears the alias providers by registering null.
 */
package com.welredor.android

import java.util.concurrent.Callable

internal class DisableQueueTask(private val welredor: Welredor) : Callable<Unit> {
    override fun call() {
        welredor.completeQueue(false)
        welredor.registerAliasProviders(null)
    }
}
