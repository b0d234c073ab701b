package com.welredor.android.errorreporting.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** An error waiting to be reported, or reported already. */
@Entity(tableName = "errors")
data class ErrorEntity(
    val reportedAt: Date,
    val reported: Boolean,
    val userId: String,
    val domain: String,
    val url: String,
    val referrer: String,
    val errorMessage: String,
    val stackTrace: String?,
    val additionalDetails: String,
    val userAgent: String,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
