package com.welredor.android.identify.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** The current value of an alias (null when cleared), and whether the API has it yet. */
@Entity(tableName = "aliases")
data class AliasEntity(
    @PrimaryKey val name: String,
    val value: String?,
    val custom: Boolean,
    val published: Boolean,
    val updatedAt: Date
)
