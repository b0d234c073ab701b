/*
 * Room access to tpd_usage: single-row inserts, unpublished rows in id order, a stream of those
 * rows, and flagging rows as published by id.
 */
package com.welredor.android.thirdparty.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.common.room.observe
import io.reactivex.Flowable

@Dao
abstract class TpdDao(private val db: WelredorDb) {
    @Insert
    abstract fun insert(usage: TpdUsageEntity)

    @Query("SELECT * FROM tpd_usage WHERE published = 0 ORDER BY id")
    abstract fun unpublishedList(): List<TpdUsageEntity>

    /**
     * Re-runs unpublishedList whenever tpd_usage changes.
     */
    fun unpublishedUsage(): Flowable<List<TpdUsageEntity>> = db.observe("tpd_usage") { unpublishedList() }

    @Query("UPDATE tpd_usage SET published = 1 WHERE id IN (:ids)")
    abstract fun markPublished(ids: List<Long>)
}
