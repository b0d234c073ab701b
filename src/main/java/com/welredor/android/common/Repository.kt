package com.welredor.android.common

import android.content.Context

/** A small persistent key-value store. */
interface Repository {
    fun get(key: String): String?
    fun put(key: String, value: String?)
    fun clear()
}

/** The store of one project, in the app's preferences. */
class RepositoryImpl(projectId: String, context: Context) : Repository {
    private val prefs = context.getSharedPreferences("welredor_$projectId", Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }
}
