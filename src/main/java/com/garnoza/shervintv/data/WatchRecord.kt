/*
 * Room row for one playback's position, keyed by playbackId so several records can share a
 * contentId.
 */
package com.garnoza.shervintv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_records")
data class WatchRecord(
    @PrimaryKey val playbackId: String,
    val contentId: String,
    val episodePageUrl: String? = null,
    val season: Int? = null,
    val episodeNumber: Int? = null,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val completed: Boolean
)
