/*
 * Room access to the metrics table, with one row per counted name holding its total calls, the
 * calls not yet published and the time of the last call.
 */
package com.welredor.android.metrics.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.common.room.observe
import io.reactivex.Flowable
import java.util.Date

@Dao
abstract class MetricDao(private val db: WelredorDb) {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun ensure(metric: MetricEntity)

    @Query("UPDATE metrics SET calls = calls + 1, unpublishedCalls = unpublishedCalls + 1, lastCalledAt = :at WHERE name = :name")
    abstract fun increment(name: String, at: Date)

    /**
     * ensure inserts a zero row only when none exists (IGNORE), then increment raises both counts.
     * Both steps run in one transaction, so a first call ends at calls 1 and unpublishedCalls 1.
     */
    @Transaction
    open fun record(name: String, at: Date) {
        ensure(MetricEntity(name, 0, 0, at))
        increment(name, at)
    }

    @Query("SELECT * FROM metrics WHERE unpublishedCalls > 0")
    abstract fun unpublishedList(): List<MetricEntity>

    fun unpublishedMetrics(): Flowable<List<MetricEntity>> = db.observe("metrics") { unpublishedList() }

    @Query("UPDATE metrics SET unpublishedCalls = unpublishedCalls - :count WHERE name = :name")
    abstract fun markPublished(name: String, count: Long)
}
