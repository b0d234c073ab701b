package com.welredor.android.event

import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.UserIdProviderImpl
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/** Drops the stored events of any user but the current one, now and when the user changes. */
class EventPurger(private val userIdProvider: UserIdProviderImpl, private val eventDao: EventDao) {
    fun pollAndPurgeEventsOnIdentityChange(): Completable =
        userIdProvider.userIdObservable()
            .distinctUntilChanged()
            .observeOn(Schedulers.io())
            .concatMapCompletable { userId -> Completable.fromAction { eventDao.deleteEventsNotOf(userId) } }
}
