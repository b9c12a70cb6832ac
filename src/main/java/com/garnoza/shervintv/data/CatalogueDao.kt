/*
 * Room data access for the content_items table. Its two Flow queries feed live catalogue lists,
 * and its suspend queries serve search, per-provider recommendations and lookup by id. Writes are
 * replace-on-conflict inserts, and deletes are scoped by type and, optionally, provider.
 */
package com.garnoza.shervintv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogueDao {
    /**
     * Rows group by type. Within each type, visible rows come before hidden ones (hidden maps to
     * 1), then sortIndex, then title.
     */
    @Query("SELECT * FROM content_items ORDER BY type, CASE WHEN isHidden THEN 1 ELSE 0 END, sortIndex, title")
    fun observeAll(): Flow<List<ContentItem>>

    @Query("SELECT * FROM content_items WHERE type = :type ORDER BY CASE WHEN isHidden THEN 1 ELSE 0 END, sortIndex, title")
    fun observeType(type: ContentType): Flow<List<ContentItem>>

    /**
     * Title and genre match as substrings, while channelNumber and movieYear must equal the query
     * exactly. So "2020" finds a title containing 2020 or a movie from 2020.
     */
    @Query("SELECT * FROM content_items WHERE (title LIKE '%' || :query || '%' OR channelNumber = :query OR genre LIKE '%' || :query || '%' OR movieYear = :query) ORDER BY CASE WHEN isHidden THEN 1 ELSE 0 END, sortIndex, title")
    suspend fun search(query: String): List<ContentItem>

    /**
     * Movies come first, visible before hidden, newest year first through the negated movieYear.
     * Live rows follow sortIndex. Ties fall to case-insensitive groupTitle, then title.
     */
    @Query("SELECT * FROM content_items WHERE providerId = :providerId ORDER BY CASE type WHEN 'MOVIE' THEN 0 ELSE 1 END, CASE WHEN isHidden THEN 1 ELSE 0 END, CASE WHEN type = 'MOVIE' THEN -movieYear ELSE NULL END, CASE WHEN type = 'LIVE' THEN sortIndex ELSE NULL END, groupTitle COLLATE NOCASE, title COLLATE NOCASE")
    suspend fun recommendations(providerId: String): List<ContentItem>

    /**
     * A conflicting existing row is replaced by the incoming one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(items: List<ContentItem>)

    @Query("DELETE FROM content_items WHERE type = :type")
    suspend fun deleteType(type: ContentType)

    @Query("DELETE FROM content_items WHERE type = :type AND providerId = :providerId")
    suspend fun deleteProviderType(type: ContentType, providerId: String)

    @Query("DELETE FROM content_items WHERE type = 'LIVE' AND providerId = :providerId")
    suspend fun deleteLiveProvider(providerId: String)

    @Query("SELECT * FROM content_items WHERE type = :type AND providerId = :providerId")
    suspend fun getProviderType(type: ContentType, providerId: String): List<ContentItem>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM content_items WHERE id = :id")
    suspend fun get(id: String): ContentItem?
}
