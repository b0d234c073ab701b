/*
 * Registers welredor.aliasProviderService as the alias provider when run.
 */
package com.welredor.android

import java.util.concurrent.Callable

internal class RegisterAliasProvidersTask(private val welredor: Welredor) : Callable<Unit> {
    override fun call() {
        welredor.registerAliasProviders(welredor.aliasProviderService)
    }
}
