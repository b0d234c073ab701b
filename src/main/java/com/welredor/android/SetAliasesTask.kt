/*
 * Passes the alias list to aliasPublisherImpl.setAliases through welredor.queueFunction instead of
 * calling it directly.
 */
package com.welredor.android

internal class SetAliasesTask(private val welredor: Welredor, private val aliases: List<Alias>) : () -> Unit {

    override fun invoke() {
        welredor.queueFunction {
            welredor.aliasPublisherImpl.setAliases(aliases)
        }
    }
}
