package com.garnoza.shervintv.data

import androidx.room.RoomDatabase

/**
 * Abstract, so Room supplies the implementations of both DAO accessors.
 */
abstract class GarnozaDatabase : RoomDatabase() {
    abstract fun catalogue(): CatalogueDao
    abstract fun userState(): UserStateDao
}
