/*
 * Builds a new ErrorReporterImpl on each invoke from welredor's fields and device and package
 * data. The two lazy providers get the factory itself, so they can read welredor when asked rather
 * than when built.
 */
package com.welredor.android

import android.content.pm.PackageManager
import android.os.Build

import com.welredor.android.errorreporting.ErrorReporterImpl

internal class ErrorReporterFactory(val welredor: Welredor) : () -> ErrorReporterImpl {

    override fun invoke(): ErrorReporterImpl =
        ErrorReporterImpl(
            ErrorReporterLazyConfigProvider(this),
            ErrorReporterLazyScriptProvider(this),
            welredor.errorDao,
            welredor.userIdStorage,
            welredor.userAgentProvider,
            Build.MANUFACTURER ?: "",
            Build.VERSION.RELEASE ?: "",
            welredor.context.packageName ?: "",
            try {
                // Flags of 0 ask for no extra package details; only versionName is read.
                welredor.context.packageManager.getPackageInfo(welredor.context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                // A missing package gives null, and a null versionName also ends as "" through the
                // elvis.
                null
            } ?: "",
            welredor.logger,
            { System.currentTimeMillis() }
        )
}
