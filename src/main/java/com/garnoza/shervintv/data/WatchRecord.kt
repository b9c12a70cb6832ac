package com.garnoza.shervintv.data

/**
 * Each record carries both playbackId and contentId. The episode fields default to null
 * independently, so any one of them may be missing.
 */
data class WatchRecord(
    val playbackId: String,
    val contentId: String,
    val episodePageUrl: String? = null,
    val season: Int? = null,
    val episodeNumber: Int? = null,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val completed: Boolean
)
