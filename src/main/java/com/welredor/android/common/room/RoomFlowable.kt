/*
 * Turns a query into a stream that runs it on the io scheduler at once and again whenever Room
 * invalidates any of the named tables.
 */
package com.welredor.android.common.room

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

/** Runs the query now and again each time one of the tables changes. */
fun <T> RoomDatabase.observe(vararg tables: String, query: () -> T): Flowable<T> =
    Flowable.create<Unit>({ emitter ->
        val observer = object : InvalidationTracker.Observer(tables) {
            override fun onInvalidated(tables: Set<String>) = emitter.onNext(Unit)
        }
        invalidationTracker.addObserver(observer)
        // Removing the observer on cancel stops the tracker from signalling a stream that nobody
        // follows any more.
        emitter.setCancellable { invalidationTracker.removeObserver(observer) }
        // This first signal runs the query before any change happens. With LATEST backpressure,
        // signals that arrive while a query runs collapse into a single rerun that reads fresh
        // data.
        emitter.onNext(Unit)
    }, BackpressureStrategy.LATEST)
        .observeOn(Schedulers.io())
        .map { query() }
        .subscribeOn(Schedulers.io())
