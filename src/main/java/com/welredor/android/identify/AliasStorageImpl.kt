/*
 * Writes an alias on the IO scheduler as an upserted row with published set to false and the
 * current time as updatedAt, which puts the row back up for publishing. A failed write goes to the
 * error reporter.
 */
package com.welredor.android.identify

import com.welredor.android.common.Logger
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.AliasEntity
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.Date

/** Writes alias values to the database, marked for publishing. */
internal class AliasStorageImpl(
    private val aliasDao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) {
    fun store(name: String, value: String?, custom: Boolean) {
        // Fire and forget: store returns before the write happens.
        Completable.fromAction { aliasDao.upsert(AliasEntity(name, value, custom, false, Date())) }
            .subscribeOn(Schedulers.io())
            .subscribe({ logger.d("Alias $name stored") }, { errorReporter.report("Could not store alias $name", it) })
    }
}
