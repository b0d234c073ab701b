package com.welredor.android.engine.model

/** The result of one query for the user: the segments it puts the user in and its reactions. */
data class QueryState(
    val segments: List<Int> = emptyList(),
    val reactions: List<Int> = emptyList(),
    val thirdParty: Boolean = false
)
