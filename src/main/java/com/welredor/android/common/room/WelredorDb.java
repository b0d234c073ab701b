/*
 * Declares the SDK's Room database: five entity tables, the Date converter, and the DAOs through
 * which each part of the SDK reads and writes its table. It also defines the step that upgrades a
 * version-2 database to version 3.
 */
package com.welredor.android.common.room;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.welredor.android.errorreporting.db.ErrorDao;
import com.welredor.android.errorreporting.db.model.ErrorEntity;
import com.welredor.android.event.db.EventDao;
import com.welredor.android.event.db.EventEntity;
import com.welredor.android.identify.db.AliasDao;
import com.welredor.android.identify.db.AliasEntity;
import com.welredor.android.metrics.db.MetricDao;
import com.welredor.android.metrics.db.MetricEntity;
import com.welredor.android.thirdparty.db.TpdDao;
import com.welredor.android.thirdparty.db.TpdUsageEntity;

/**
 * The SDK's database, one per project. Written in Java so that javac's Room processor builds it
 * (the Kotlin entities and DAOs are read from their class files).
 */
@Database(entities = {ErrorEntity.class, EventEntity.class, AliasEntity.class, MetricEntity.class, TpdUsageEntity.class},
        version = 3, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class WelredorDb extends RoomDatabase {

    /** Version 3 added the third-party data usage table. */
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        // This SQL must match the schema Room expects for TpdUsageEntity: the same column names,
        // types and NOT NULL flags. Otherwise Room's schema check fails when the migrated database
        // is opened.
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // IF NOT EXISTS lets the step run without error on a database that already has the
            // table.
            db.execSQL("CREATE TABLE IF NOT EXISTS `tpd_usage` (`queryName` TEXT NOT NULL, `usedAt` INTEGER NOT NULL, "
                    + "`published` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        }
    };

    // Room generates the implementations of these DAO getters. Each DAO works on the table of its
    // own entity.
    public abstract ErrorDao errorDao();

    public abstract EventDao eventDao();

    public abstract AliasDao aliasDao();

    public abstract MetricDao metricDao();

    public abstract TpdDao tpdDao();
}
