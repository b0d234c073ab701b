package com.welredor.android.lookalike.api.model

/** The project's lookalike models: model name → the segments it extends. */
data class LookalikeData(val models: Map<String, List<Int>> = emptyMap())
