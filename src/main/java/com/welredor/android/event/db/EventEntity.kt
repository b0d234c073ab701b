package com.welredor.android.event.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** A tracked event: who, in which session, what, with which properties and client context (JSON). */
@Entity(tableName = "events")
data class EventEntity(
    val userId: String,
    val sessionId: String,
    val name: String,
    val properties: String,
    val clientContext: String,
    val createdAt: Date,
    val published: Boolean = false,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
