/*
 * Bundles what one playback needs: item, source and id, optional episode context, resume offset
 * (default 0 ms) and an optional next episode.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.Episode
import com.garnoza.shervintv.data.PlaybackSource

data class PlayerRequest(
    val item: ContentItem,
    val source: PlaybackSource,
    val playbackId: String,
    val episodePageUrl: String? = null,
    val season: Int? = null,
    val episodeNumber: Int? = null,
    val resumePositionMs: Long = 0L,
    val nextEpisode: Episode? = null,
)
