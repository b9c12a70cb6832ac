package com.garnoza.shervintv.data

/**
 * Progress for one content item, optionally narrowed by episodeId. The completed flag is stored
 * apart from the position, so it need not match positionMs reaching durationMs.
 */
data class ViewingProgress(
    val contentId: String,
    val episodeId: String? = null,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val completed: Boolean
)
