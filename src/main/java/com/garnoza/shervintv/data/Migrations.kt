/*
 * Room migrations applied step by step by schema version. Version 2 adds the watch_records table.
 * Version 3 tags existing content rows with a provider and a source id. Version 4 adds nullable
 * rating and episode-tracking columns.
 */
package com.garnoza.shervintv.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // playbackId is the primary key, so there is at most one watch record per playback id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `watch_records` (`playbackId` TEXT NOT NULL, `contentId` TEXT NOT NULL, `episodePageUrl` TEXT, `season` INTEGER, `episodeNumber` INTEGER, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `completed` INTEGER NOT NULL, PRIMARY KEY(`playbackId`))")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Rows that existed before version 3 get providerId 'namakade'.
        db.execSQL("ALTER TABLE `content` ADD COLUMN `providerId` TEXT NOT NULL DEFAULT 'namakade'")
        db.execSQL("ALTER TABLE `content` ADD COLUMN `sourceContentId` TEXT NOT NULL DEFAULT ''")
        // Then each such row's sourceContentId is copied from its own id.
        db.execSQL("UPDATE `content` SET `sourceContentId` = `id` WHERE `sourceContentId` = ''")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `content` ADD COLUMN `rating` TEXT")
        db.execSQL("ALTER TABLE `content` ADD COLUMN `latestSeason` INTEGER")
        db.execSQL("ALTER TABLE `content` ADD COLUMN `latestEpisodeNumber` INTEGER")
        db.execSQL("ALTER TABLE `content` ADD COLUMN `newEpisodeAt` INTEGER")
    }
}
