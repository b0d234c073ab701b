package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState

/** Hears each evaluation of the engine (for an app that wants to follow it). */
interface EngineTracker {
    fun onQueryStates(states: Map<String, QueryState>)
}
