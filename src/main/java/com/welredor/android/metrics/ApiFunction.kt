package com.welredor.android.metrics

/** The SDK's public functions, as counted in its metrics. */
enum class ApiFunction {
    SET_IDENTITY,
    SET_IDENTITIES,
    SET_TITLE,
    SET_URL,
    SET_REFERRER,
    CREATE_PAGE_TRACKER,
    PAUSE_PAGE_TRACKER,
    RESUME_PAGE_TRACKER,
    UPDATE_VIEWED_PAGE_TRACKER,
    TRACK_EVENT_PAGE_TRACKER,
    CLOSE_PAGE_TRACKER,
    CLOSE,
    CLOSE_TRIGGER,
    ADD_REACTION_SEGMENTS
}
