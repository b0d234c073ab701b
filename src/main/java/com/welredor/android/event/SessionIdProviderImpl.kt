package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.common.Repository
import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.UserIdProviderImpl

/** The session an activity belongs to, and whose user. */
data class SessionActivity(val sessionId: String, val userId: String)

/**
 * A session lasts while the user is active: activity after more than the configured timeout of
 * quiet (30 minutes unless configured) starts a new one. Session and last activity are kept.
 */
class SessionIdProviderImpl(
    private val repository: Repository,
    private val userIdProvider: UserIdProviderImpl,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
    private val newId: () -> String,
    private val now: () -> Long
) {
    @Volatile
    private var timeoutMs = DEFAULT_TIMEOUT_MS

    init {
        configProvider.configuration.subscribe({ timeoutMs = it.sessionTimeoutInSeconds * 1000 }, { })
    }

    /** The current session (none started yet: a new one). */
    @Synchronized
    fun sessionId(): String = repository.get(KEY_SESSION) ?: activity().sessionId

    /** Records activity now and gives its session. */
    @Synchronized
    fun activity(): SessionActivity {
        val time = now()
        val last = repository.get(KEY_LAST)?.toLongOrNull()
        var session = repository.get(KEY_SESSION)
        if (session == null || last == null || time - last > timeoutMs) {
            session = newId()
            repository.put(KEY_SESSION, session)
            logger.d("New session")
        }
        repository.put(KEY_LAST, time.toString())
        return SessionActivity(session, userIdProvider.userId())
    }

    private companion object {
        const val KEY_SESSION = "sessionId"
        const val KEY_LAST = "sessionLastActivity"
        const val DEFAULT_TIMEOUT_MS = 30 * 60 * 1000L
    }
}
