package com.welredor.android.identify

import com.welredor.android.errorreporting.ErrorReporter

/** Takes the aliases registered providers report and keeps them for publishing. */
class AliasProviderService internal constructor(
    private val aliasStorage: AliasStorageImpl,
    private val errorReporter: ErrorReporter
) {
    fun store(name: String, value: String?) = aliasStorage.store(name, value, custom = false)

    fun reportError(message: String, throwable: Throwable) = errorReporter.report(message, throwable)
}
