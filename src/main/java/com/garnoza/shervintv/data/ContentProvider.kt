/*
 * Contract for a content source: list a catalogue per type, expand an item into seasons, and
 * resolve playback sources.
 */
package com.garnoza.shervintv.data

import java.net.URISyntaxException

interface ContentProvider {
    suspend fun catalogue(type: ContentType): List<ContentItem>
    suspend fun details(item: ContentItem): Pair<ContentItem, List<Season>>
    @Throws(URISyntaxException::class)
    suspend fun playback(pageUrl: String): List<PlaybackSource>
}
