package com.welredor.android

import arrow.core.Option
import arrow.core.getOrElse
import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Observable

/** The user's segments and reactions, as the engine evaluates them. */
interface TriggersProvider {
    /** All the user's segment ids, on each evaluation. */
    fun querySegmentsObservable(): Observable<List<Int>>

    /** Query name → the user's reaction ids, for one query or (None) for all, on each evaluation. */
    fun queryReactionsObservable(query: Option<String>): Observable<Map<String, List<Int>>>
}

/** Something the app started that it can stop. */
interface TriggerAction {
    fun close()
}

internal class TriggersProviderImpl(
    private val reactions: Observable<Map<String, QueryState>>,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : TriggersProvider {

    override fun querySegmentsObservable(): Observable<List<Int>> =
        reactions.map { states -> states.values.flatMap { it.segments }.distinct().sorted() }
            .distinctUntilChanged()

    override fun queryReactionsObservable(query: Option<String>): Observable<Map<String, List<Int>>> =
        reactions.map { states ->
            val name = query.map { it }.getOrElse { "" }
            states.filterKeys { name.isEmpty() || it == name }.mapValues { it.value.reactions }
        }.distinctUntilChanged()
}
