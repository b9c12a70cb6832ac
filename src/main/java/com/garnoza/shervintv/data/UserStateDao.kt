package com.garnoza.shervintv.data

import kotlinx.coroutines.flow.Flow

/**
 * Reads return Flow streams and writes are suspend functions, so writes must run inside a
 * coroutine.
 */
interface UserStateDao {
    fun favorites(): Flow<List<Favorite>>

    suspend fun addFavorite(value: Favorite)

    suspend fun removeFavorite(id: String)

    suspend fun clearFavorites()

    fun progress(): Flow<List<ViewingProgress>>

    suspend fun setProgress(value: ViewingProgress)

    suspend fun clearProgress()

    fun watchRecords(): Flow<List<WatchRecord>>

    suspend fun setWatchRecord(value: WatchRecord)

    suspend fun clearWatchRecords()
}
