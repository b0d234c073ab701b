/*
 * Moshi adapters for the SDK's JSON: dates as epoch milliseconds, EventProperties as a plain JSON
 * object of their values, and UUIDs as their standard text form.
 */
package com.welredor.android

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Date
import java.util.UUID

/** Dates as milliseconds. */
internal class DateAdapter {
    @ToJson
    fun toJson(date: Date): Long = date.time

    /**
     * This round-trips exactly: Date(time).time equals time.
     */
    @FromJson
    fun fromJson(time: Long): Date = Date(time)
}

/** Event properties as a JSON object. */
internal class PropertiesJsonAdapter {
    @ToJson
    fun toJson(properties: EventProperties): Map<String, Any?> = properties.values

    @FromJson
    fun fromJson(values: Map<String, Any?>): EventProperties = EventProperties.of(values)
}

/** UUIDs as text. */
internal object UUIDAdapter {
    @ToJson
    fun toJson(uuid: UUID): String = uuid.toString()

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, which makes the parse
     * fail.
     */
    @FromJson
    fun fromJson(text: String): UUID = UUID.fromString(text)
}
