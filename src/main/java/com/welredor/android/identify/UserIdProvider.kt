/*
 * Gives the per-install user id. It is created once with newId, kept in the repository under KEY,
 * and also exposed through a BehaviorSubject.
 */
package com.welredor.android.identify

import com.welredor.android.common.Logger
import com.welredor.android.common.Repository
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The user id the SDK made for this app install. */
interface UserIdProvider {
    fun userIdObservable(): Observable<String>
}

class UserIdProviderImpl(
    private val repository: Repository,
    private val logger: Logger,
    private val newId: () -> String
) : UserIdProvider {
    /**
     * The subject is lazy, so the id is read or created on first observation. A new subscriber
     * gets the current id at once.
     */
    private val subject: BehaviorSubject<String> by lazy { BehaviorSubject.createDefault(userId()) }

    /** Made once and kept. */
    @Synchronized
    fun userId(): String =
        repository.get(KEY) ?: newId().also {
            repository.put(KEY, it)
            logger.d("New user id")
        }

    override fun userIdObservable(): Observable<String> = subject

    private companion object {
        const val KEY = "userId"
    }
}
