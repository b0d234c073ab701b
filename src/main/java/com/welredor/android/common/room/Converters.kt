/*
 * Lets Room keep Date columns as epoch milliseconds, and maps null to null in both directions.
 */
package com.welredor.android.common.room

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(time: Long?): Date? = time?.let { Date(it) }
}
