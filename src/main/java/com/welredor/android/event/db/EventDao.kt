/*
 * Room access to the events table: events are inserted unpublished, read in id order at most 100
 * at a time, flagged published by id, and deleted when they belong to another user. Two of the
 * queries are also offered as Flowables through db.observe on that table.
 */
package com.welredor.android.event.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.common.room.observe
import io.reactivex.Flowable

@Dao
abstract class EventDao(private val db: WelredorDb) {
    @Insert
    abstract fun insert(event: EventEntity): Long

    @Query("SELECT * FROM events WHERE published = 0 ORDER BY id LIMIT 100")
    abstract fun unpublishedList(): List<EventEntity>

    /** Up to 100 events not published yet, again each time the table changes. */
    fun unpublishedEvents(): Flowable<List<EventEntity>> = db.observe("events") { unpublishedList() }

    @Query("UPDATE events SET published = 1 WHERE id IN (:ids)")
    abstract fun markPublished(ids: List<Long>)

    @Query("DELETE FROM events WHERE userId != :userId")
    abstract fun deleteEventsNotOf(userId: String)

    /**
     * COALESCE turns the NULL that MAX gives over no published rows into 0.
     */
    @Query("SELECT COALESCE(MAX(id), 0) FROM events WHERE published = 1")
    abstract fun lastPublishedIdValue(): Long

    /** The id of the newest published event (0 before any). */
    fun lastPublishedId(): Flowable<Long> = db.observe("events") { lastPublishedIdValue() }
}
