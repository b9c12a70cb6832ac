/*
 * Room row for one title's playback progress; the contentId key keeps one row per content.
 */
package com.garnoza.shervintv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "viewing_progress")
data class ViewingProgress(
    @PrimaryKey val contentId: String,
    val episodeId: String? = null,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val completed: Boolean
)
