package com.welredor.android.identify

import com.welredor.android.Alias

/** The app's own name/value aliases. */
internal class CustomAliasProvider(private val aliasStorage: AliasStorageImpl) {
    @Volatile
    private var aliases: List<Alias> = emptyList()

    fun update(aliases: List<Alias>) {
        this.aliases = aliases
        aliases.forEach { aliasStorage.store(it.name, it.value, custom = true) }
    }

    /** Stores the aliases set so far and starts publishing them. */
    fun registerAndSyncCustomAliases(publisher: AliasPropertiesPublisher) {
        aliases.forEach { aliasStorage.store(it.name, it.value, custom = true) }
        publisher.start()
    }
}
