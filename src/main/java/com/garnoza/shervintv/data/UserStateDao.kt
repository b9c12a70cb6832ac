/*
 * Room data access for favorites, viewing progress and watch records: each table has an observing
 * Flow read, a replace-on-conflict write and a delete-all, and favorites can also drop one row by
 * contentId.
 */
package com.garnoza.shervintv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserStateDao {
    /**
     * Oldest added first; the Flow emits a fresh list whenever the table changes.
     */
    @Query("SELECT * FROM favorites ORDER BY addedAt")
    fun favorites(): Flow<List<Favorite>>

    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(value: Favorite)

    @Query("DELETE FROM favorites WHERE contentId = :id")
    suspend fun removeFavorite(id: String)

    @Query("DELETE FROM favorites")
    suspend fun clearFavorites()

    /**
     * Most recently updated first, so the latest item leads the list.
     */
    @Query("SELECT * FROM viewing_progress ORDER BY updatedAt DESC")
    fun progress(): Flow<List<ViewingProgress>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setProgress(value: ViewingProgress)

    @Query("DELETE FROM viewing_progress")
    suspend fun clearProgress()

    @Query("SELECT * FROM watch_records ORDER BY updatedAt DESC")
    fun watchRecords(): Flow<List<WatchRecord>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setWatchRecord(value: WatchRecord)

    @Query("DELETE FROM watch_records")
    suspend fun clearWatchRecords()
}
