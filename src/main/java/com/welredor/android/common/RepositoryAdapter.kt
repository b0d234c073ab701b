package com.welredor.android.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.welredor.android.errorreporting.ErrorReporter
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
    fun <T> adapter(type: Type): RepositoryAdapter<T> {
        val json: JsonAdapter<T> = moshi.adapter(type)
        return object : RepositoryAdapter<T> {
            override fun get(key: String): T? =
                try {
                    repository.get(key)?.let { json.fromJson(it) }
                } catch (e: Exception) {
                    errorReporter.report("Could not read $key", e)
                    null
                }

            override fun store(key: String, value: T) {
                repository.put(key, json.toJson(value))
            }
        }
    }
}
