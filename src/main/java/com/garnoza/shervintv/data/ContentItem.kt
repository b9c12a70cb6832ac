/*
 * Room row for one catalogue entry, stored in content_items with year under the movieYear column.
 * Optional fields default to null, and each item is keyed by its string id.
 */
package com.garnoza.shervintv.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults are evaluated per instance: updatedAt takes the clock at construction, and
 * sourceContentId copies id unless given.
 */
@Entity(tableName = "content_items")
data class ContentItem(
    @PrimaryKey val id: String,
    val type: ContentType,
    val title: String,
    val originalTitle: String? = null,
    val pageUrl: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val description: String? = null,
    @ColumnInfo(name = "movieYear") val year: String? = null,
    val genre: String? = null,
    val director: String? = null,
    val runtime: String? = null,
    val episodeCount: Int? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val providerId: String = OnDemandProvider.NAMAKADE.id,
    val sourceContentId: String = id,
    val rating: String? = null,
    val latestSeason: Int? = null,
    val latestEpisodeNumber: Int? = null,
    val newEpisodeAt: Long? = null,
    val isHidden: Boolean = false,
    val sortIndex: Long = 0,
    val channelNumber: String? = null,
    val groupTitle: String? = null,
)
