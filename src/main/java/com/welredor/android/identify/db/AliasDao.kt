/*
 * Room access to the aliases table, keyed by alias name. A write replaces the row for that name,
 * and the published and custom flags select the rows that still have to be sent.
 */
package com.welredor.android.identify.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.common.room.observe
import io.reactivex.Flowable
import java.util.Date

@Dao
abstract class AliasDao(private val db: WelredorDb) {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun upsert(alias: AliasEntity)

    @Query("SELECT * FROM aliases WHERE published = 0 AND custom = :custom")
    abstract fun unpublishedList(custom: Boolean): List<AliasEntity>

    fun unpublishedAliases(custom: Boolean): Flowable<List<AliasEntity>> = db.observe("aliases") { unpublishedList(custom) }

    /**
     * A row whose updatedAt changed after it was read stays unpublished.
     */
    @Query("UPDATE aliases SET published = 1 WHERE name = :name AND updatedAt = :updatedAt")
    abstract fun markPublished(name: String, updatedAt: Date)

    /**
     * Cleared aliases, which are stored with a null value, are left out.
     */
    @Query("SELECT * FROM aliases WHERE value IS NOT NULL")
    abstract fun currentAliases(): List<AliasEntity>
}
