package com.welredor.android.event

import com.welredor.android.common.RepositoryAdapter
import java.util.Date

/** When the engine last evaluated the user's events, per user. */
class LatestEventTimeRepositoryImpl(private val adapter: RepositoryAdapter<Pair<String, Date>>) {
    fun latest(userId: String): Date? = adapter.get(KEY)?.takeIf { it.first == userId }?.second

    fun store(userId: String, time: Date) = adapter.store(KEY, userId to time)

    private companion object {
        const val KEY = "latestEventTime"
    }
}
