package com.welredor.android.thirdparty.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** A query of third-party data that gave this user a result, and when. */
@Entity(tableName = "tpd_usage")
data class TpdUsageEntity(
    val queryName: String,
    val usedAt: Date,
    val published: Boolean = false,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
