/*
 * Stores typed values in the key-value Repository as JSON strings made by Moshi, and reads them
 * back. The factory builds one adapter per requested type, and the returned object uses it for
 * every get and store. A value that is stored but cannot be read is reported and treated like a
 * missing key. Parameterized Pair types get the hand-written object adapter below, and every other
 * type is passed to Moshi as it stands.
 */
package com.welredor.android.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.welredor.android.errorreporting.ErrorReporter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Values of one type kept in the Repository as JSON. */
interface RepositoryAdapter<T> {
    fun get(key: String): T?
    fun store(key: String, value: T)
}

class RepositoryAdapterFactory(
    private val repository: Repository,
    private val moshi: Moshi,
    private val errorReporter: ErrorReporter
) {
    /**
     * The JSON adapter is built once here, outside the returned object, so every get and store on
     * that object reuses it. The type must be the full generic type: a raw Pair class is not a
     * ParameterizedType and goes to Moshi unchanged.
     */
    fun <T> adapter(type: Type): RepositoryAdapter<T> {
        val json: JsonAdapter<T> = jsonAdapter(type)
        return object : RepositoryAdapter<T> {
            override fun get(key: String): T? =
                try {
                    // A missing key gives null without any parsing.
                    repository.get(key)?.let { json.fromJson(it) }
                } catch (e: Exception) {
                    // A corrupt or incompatible stored string reads as absent, so the caller falls
                    // back as if nothing were kept, and the report records the failure.
                    errorReporter.report("Could not read $key", e)
                    null
                }

            override fun store(key: String, value: T) {
                // Unlike get, nothing is caught here, so a value Moshi cannot write throws to the
                // caller.
                repository.put(key, json.toJson(value))
            }
        }
    }

    /** kotlin.Pair is a platform type to Moshi: a pair is kept as {"first": …, "second": …}. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> jsonAdapter(type: Type): JsonAdapter<T> {
        // Only a parameterized Pair takes the custom path. For example, Pair<String, Long> gets a
        // String adapter for first and a Long adapter for second.
        if (type !is ParameterizedType || type.rawType != Pair::class.java) return moshi.adapter(type)
        val first = moshi.adapter<Any?>(type.actualTypeArguments[0])
        val second = moshi.adapter<Any?>(type.actualTypeArguments[1])
        return object : JsonAdapter<Pair<Any?, Any?>>() {
            override fun toJson(writer: JsonWriter, value: Pair<Any?, Any?>?) {
                // A null pair is written as JSON null rather than as an object.
                if (value == null) {
                    writer.nullValue()
                    return
                }
                writer.beginObject()
                writer.name("first")
                first.toJson(writer, value.first)
                writer.name("second")
                second.toJson(writer, value.second)
                writer.endObject()
            }

            override fun fromJson(reader: JsonReader): Pair<Any?, Any?> {
                var a: Any? = null
                var b: Any? = null
                reader.beginObject()
                // Keys are accepted in any order and unknown keys are skipped. A missing key
                // leaves its half null, so {"second": 5} with Long as the second type reads as
                // (null, 5).
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "first" -> a = first.fromJson(reader)
                        "second" -> b = second.fromJson(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                return a to b
            }
        } as JsonAdapter<T>
    }
}
