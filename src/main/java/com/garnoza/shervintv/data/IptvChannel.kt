/*
 * Pairs one live channel's catalogue entry with all the playback sources collected for it.
 */
package com.garnoza.shervintv.data

data class IptvChannel(
    val item: ContentItem,
    val sources: List<PlaybackSource>
)
