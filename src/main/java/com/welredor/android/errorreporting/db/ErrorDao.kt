/*
 * Room access to the stored errors. It inserts errors, marks them reported, counts them and prunes
 * them by time. It also observes the unreported errors and the recent count as streams that
 * refresh on each change to the table.
 */
package com.welredor.android.errorreporting.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.common.room.observe
import com.welredor.android.errorreporting.db.model.ErrorEntity
import io.reactivex.Flowable
import java.util.Date

@Dao
abstract class ErrorDao(private val db: WelredorDb) {
    @Query("SELECT * FROM errors WHERE reported = 0 ORDER BY id")
    abstract fun unpublishedErrorList(): List<ErrorEntity>

    /** The errors not reported yet, again each time the table changes. */
    fun unpublishedErrors(): Flowable<List<ErrorEntity>> = db.observe("errors") { unpublishedErrorList() }

    @Query("DELETE FROM errors")
    abstract fun deleteAllErrors()

    @Query("UPDATE errors SET reported = 1 WHERE id = :id")
    abstract fun setReported(id: Long)

    /**
     * Reported errors are counted as well, and >= includes an error stored exactly at since.
     */
    @Query("SELECT COUNT(*) FROM errors WHERE reportedAt >= :since")
    abstract fun countErrorsSince(since: Date): Int

    /** The number of errors stored since the time given. */
    fun countErrors(since: Date): Flowable<Int> = db.observe("errors") { countErrorsSince(since) }

    @Insert
    abstract fun reportError(entity: ErrorEntity)

    /**
     * Deletes reported and unreported errors alike, as long as they are older than the time given.
     */
    @Query("DELETE FROM errors WHERE reportedAt < :before")
    abstract fun dropErrors(before: Date)
}
