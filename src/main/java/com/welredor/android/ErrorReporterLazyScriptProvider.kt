package com.welredor.android

import com.welredor.android.engine.ScriptProvider

import io.reactivex.Observable

internal class ErrorReporterLazyScriptProvider(
    private val factory: ErrorReporterFactory
) : ScriptProvider {

    /**
     * Reads welredor.scriptProvider on every call rather than capturing it when constructed.
     */
    override fun getScript(): Observable<String> =
        factory.welredor.scriptProvider.getScript()
}
