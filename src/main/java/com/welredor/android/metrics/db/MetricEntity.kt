package com.welredor.android.metrics.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** How often an API function or request was called, and how many of those calls are unpublished. */
@Entity(tableName = "metrics")
data class MetricEntity(
    @PrimaryKey val name: String,
    val calls: Long,
    val unpublishedCalls: Long,
    val lastCalledAt: Date
)
