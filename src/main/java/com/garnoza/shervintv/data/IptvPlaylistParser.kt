/*
 * Turns M3U playlist text into live channels by reading it line by line. The latest #EXTINF line
 * and the option lines after it set up per-entry state (attributes, title, headers and a protected
 * flag). The next URL line uses up that state. Channels are keyed by tvg-id, or by a hash of the
 * URL when there is none. Repeated entries for the same key merge their sources and genres into
 * one channel, kept in first-seen order. The #EXTM3U header line can also supply an https guide
 * URL.
 */
package com.garnoza.shervintv.data

import java.security.MessageDigest

internal object IptvPlaylistParser {
    /**
     * Captures key="value" pairs; a value cannot itself contain a double quote.
     */
    private val attributes = Regex("""([\w-]+)="([^"]*)"""")
    /**
     * Strips trailing tags such as " (720p)" or a bracketed note from channel titles.
     */
    private val suffix = Regex("""\s*(?:\(\d+p\)|\[[^\]]*\])""")

    fun parse(text: String): IptvPlaylist {
        // Input whose first non-BOM characters are not #EXTM3U (including empty text) throws
        // IllegalArgumentException.
        if (!text.trimStart('\uFEFF').startsWith("#EXTM3U")) throw IllegalArgumentException("Invalid live playlist")
        val channels = LinkedHashMap<String, IptvChannel>()
        var attrs = emptyMap<String, String>()
        var headers = LinkedHashMap<String, String>()
        var protectedStream = false
        var guideUrl: String? = null
        val loadedAt = System.currentTimeMillis()
        var title = ""
        for (raw in text.lineSequence()) {
            val line = raw.trim().removePrefix("\uFEFF")
            when {
                line.startsWith("#EXTM3U") -> {
                    // Uses only the first url-tvg or x-tvg-url attribute and only its part before
                    // a comma; a non-https value leaves the guide null, and a later #EXTM3U line
                    // overwrites it.
                    guideUrl = attributes.findAll(line)
                        .firstOrNull { it.groupValues[1] in setOf("url-tvg", "x-tvg-url") }
                        ?.groupValues?.get(2)?.substringBefore(',')?.takeIf { it.startsWith("https://") }
                }
                line.startsWith("#EXTINF:") -> {
                    attrs = attributes.findAll(line).associate { it.groupValues[1] to it.groupValues[2] }
                    // Title is the text after the first unquoted comma, so group-title="A,B" does
                    // not cut the title short; no unquoted comma gives a blank title, and the
                    // entry is then skipped.
                    title = line.findTitleStart().let { start -> if (start >= 0) line.substring(start + 1).trim() else "" }
                    // Each #EXTINF clears headers and the protected flag so options from the
                    // previous entry never carry over.
                    headers = LinkedHashMap()
                    protectedStream = false
                }
                line.startsWith("#KODIPROP:", true) -> {
                    // An entry with any KODIPROP line mentioning license or inputstream is skipped
                    // when its URL arrives.
                    if (line.contains("license", true) || line.contains("inputstream", true)) protectedStream = true
                }
                line.startsWith("#EXTVLCOPT:http-referrer=", true) -> headers["Referer"] = line.substringAfter('=')
                line.startsWith("#EXTVLCOPT:http-user-agent=", true) -> headers["User-Agent"] = line.substringAfter('=')
                // Other comment lines and blank lines leave the pending entry state untouched.
                line.isEmpty() || line.startsWith('#') -> Unit
                else -> {
                    // A URL is kept only if an unprotected titled entry precedes it, it is http or
                    // https, and it contains no '|'.
                    if (!protectedStream && title.isNotBlank() && (line.startsWith("https://") || line.startsWith("http://")) && '|' !in line) {
                        // Fallback key is the first 12 SHA-256 bytes as hex, i.e. 24 characters.
                        val key = attrs["tvg-id"]?.takeIf(String::isNotBlank)
                            ?: MessageDigest.getInstance("SHA-256").digest(line.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
                        val id = "iptvorg:$key"
                        // group-title "News;Local" becomes "News, Local"; a missing attribute
                        // gives "Other".
                        val group = attrs["group-title"]?.split(';')?.filter(String::isNotBlank)?.joinToString(", ") ?: "Other"
                        val logo = attrs["tvg-logo"]?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                        val type = when {
                            // The query string is ignored, so ".../index.m3u8?token=1" is HLS.
                            line.substringBefore('?').endsWith(".m3u8", true) -> StreamType.HLS
                            line.substringBefore('?').endsWith(".mpd", true) -> StreamType.DASH
                            line.substringBefore('?').endsWith(".mp4", true) -> StreamType.MP4
                            else -> StreamType.UNKNOWN
                        }
                        val current = channels[id]
                        // The same URL with different headers stays as a separate source; exact
                        // duplicates collapse.
                        val sources = (current?.sources.orEmpty() + PlaybackSource(line, type, headers.toMap(), title))
                            .distinctBy { it.url to it.headers }
                        // A repeated key keeps the first entry's title and logo and only unions
                        // the genre lists.
                        val item = current?.item?.copy(genre = ((current.item.genre.orEmpty().split(", ") + group.split(", ")).distinct().joinToString(", "))) ?: ContentItem(
                            id = id, type = ContentType.LIVE, title = title.replace(suffix, "").trim(),
                            pageUrl = "iptvorg://channel/$key", posterUrl = logo, backdropUrl = logo,
                            genre = group, updatedAt = loadedAt - channels.size, providerId = LiveProvider.IPTV_ORG.id, sourceContentId = key
                        )
                        channels[id] = IptvChannel(item, sources)
                    }
                    // State resets after every non-comment line, accepted or not, so a second URL
                    // without its own #EXTINF is skipped for lack of a title.
                    attrs = emptyMap(); headers = LinkedHashMap(); title = ""; protectedStream = false
                }
            }
        }
        // LinkedHashMap keeps channels in the order their keys first appeared.
        return IptvPlaylist(channels.values.toList(), guideUrl)
    }

    // Index of the first comma outside double quotes, or -1.
    private fun String.findTitleStart(): Int {
        var quoted = false
        // Each quote toggles the flag, so an unbalanced quote hides every later comma and the
        // method returns -1.
        for (index in indices) { if (this[index] == '"') quoted = !quoted; if (this[index] == ',' && !quoted) return index }
        return -1
    }
}
