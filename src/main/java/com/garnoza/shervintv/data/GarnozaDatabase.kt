/*
 * Room database over four entity tables at schema version 4; Room generates the two DAO getters
 * that give catalogue and user-state access.
 */
package com.garnoza.shervintv.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [ContentItem::class, Favorite::class, WatchRecord::class, ViewingProgress::class],
    version = 4,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class GarnozaDatabase : RoomDatabase() {
    abstract fun catalogue(): CatalogueDao
    abstract fun userState(): UserStateDao
}
