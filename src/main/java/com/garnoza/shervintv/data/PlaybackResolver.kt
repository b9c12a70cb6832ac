/*
 * Finds playable media URLs in a parsed page and turns them into playback sources. resolve runs on
 * the IO dispatcher. It takes links from markup first, then URLs from inline scripts, and keeps
 * them deduplicated in first-seen order. Each source gets a type from its extension and fixed
 * Referer and User-Agent headers, and is then sorted by the resolution in its URL.
 */
package com.garnoza.shervintv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.jsoup.nodes.Document

class PlaybackResolver(
    private val client: OkHttpClient,
) {
    suspend fun resolve(doc: Document, referer: String): List<PlaybackSource> = withContext(Dispatchers.IO) {
        val urls = linkedSetOf<String>()

        doc.select("video[src], source[src], a[href]").forEach { element ->
            val url = element.absUrl("src").ifBlank { element.absUrl("href") }
            if (isMedia(url)) urls.add(url)
        }

        // Media URLs embedded in inline scripts, possibly with JSON-escaped slashes.
        val inlineRegex =
            Regex("https?:\\\\?/\\\\?/[^\\\"'\\s<>]+(?:\\.m3u8|\\.mpd|\\.mp4)(?:\\?[^\\\"'\\s<>]*)?", RegexOption.IGNORE_CASE)
        doc.select("script").forEach { script ->
            inlineRegex.findAll(script.data() + script.html()).forEach { match ->
                urls.add(match.value.replace("\\/", "/"))
            }
        }

        preferHighestQuality(
            urls.map { url ->
                PlaybackSource(
                    url = url,
                    type = streamType(url),
                    headers = mapOf(
                        "Referer" to referer,
                        "User-Agent" to "Mozilla/5.0 (Linux; Android 11) GarnozaTV/1.0",
                    ),
                )
            },
        )
    }

    private fun isMedia(url: String): Boolean = url.isNotBlank() && (
        url.contains(".m3u8", true) ||
            url.contains(".mpd", true) ||
            url.contains(".mp4", true)
        )

    fun preferHighestQuality(sources: List<PlaybackSource>): List<PlaybackSource> {
        // Height taken from a resolution token such as "-720p." or "_1080_" in the URL.
        fun height(source: PlaybackSource): Int {
            // For example, ".../movie-720p.mp4" yields 720. A URL without a token scores 0 and
            // sorts last, and the stable sort keeps ties in collection order.
            val match = Regex("""(?:^|[-_])(\d{3,4})(?:p)?(?:[._-]|$)""", RegexOption.IGNORE_CASE).find(source.url)
            return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
        }
        return sources.sortedByDescending(::height)
    }

    fun streamType(url: String): StreamType = when {
        // Checked first, so a URL containing both .m3u8 and .mp4 is classed as HLS.
        url.contains(".m3u8", true) -> StreamType.HLS
        url.contains(".mpd", true) -> StreamType.DASH
        url.contains(".mp4", true) -> StreamType.MP4
        else -> StreamType.UNKNOWN
    }
}
