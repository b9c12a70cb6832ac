/*
 * Scrapes a live-TV website into channel items and playable stream sources. catalogue fetches the
 * home page and parseCatalogue turns its channel anchors into LIVE items with category labels.
 * details reads a channel page's logo and description meta tags. playback follows the channel page
 * to an embedded stream frame, resolves it with PlaybackResolver, then resolves the alternate link
 * pages in parallel. All page reads go through document, which runs on the IO dispatcher and
 * throws on non-success responses.
 */
package com.garnoza.shervintv.data

import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class ParsaTvProvider(private val client: OkHttpClient) : ContentProvider {

    override suspend fun catalogue(type: ContentType): List<ContentItem> {
        // Non-live types get an empty list without any network request.
        if (type != ContentType.LIVE) return emptyList()
        val doc = document("$BASE/")
        return parseCatalogue(doc)
    }

    /**
     * Duplicate ids keep their first occurrence, so one channel listed under two categories keeps
     * the earlier category.
     */
    fun parseCatalogue(doc: Document): List<ContentItem> {
        // Items get updatedAt = now - index, e.g. the third anchor gets now - 2, so sorting
        // newest-first keeps page order.
        val now = System.currentTimeMillis()
        // This is shared across iterations, so anchors before the first fragment fall back to the
        // "Other" label.
        var category = "other"
        return doc.select("a[href*='name=']").mapIndexedNotNull { index, element ->
            runCatching {
                val rawHref = element.attr("href")
                // A '#' fragment in the href sets the category for this and the following anchors.
                rawHref.substringAfter('#', "").takeIf { it.isNotBlank() }?.also { category = it.lowercase() }
                // Mobile links are rewritten to the desktop form so both give the same id, e.g.
                // BASE/m/name=X#news becomes BASE/name=X.
                val href = element.absUrl("href").substringBefore('#').replace("$BASE/m/name=", "$BASE/name=")
                val name = href.substringAfter("name=", "")
                val title = element.selectFirst("button")?.text()?.trim().orEmpty()
                // Keeps only on-site channel links with a non-blank name and a title of at least
                // two characters, and drops the listed names ignoring case.
                if (!href.startsWith("$BASE/name=") || name.isBlank() || title.length < 2 || listOf("Privacy-Policy", "Terms", "Poll", "IRIB").any { name.equals(it, true) }) return@mapIndexedNotNull null
                ContentItem(id(href), ContentType.LIVE, title, pageUrl = href, genre = categoryLabel(category), updatedAt = now - index)
            }.getOrNull()
        }.distinctBy { it.id }
    }

    /**
     * Unknown slugs map to "Other", and both "worldcup" and "sport" map to "Sport".
     */
    private fun categoryLabel(slug: String): String = when (slug.lowercase()) {
        "spanish" -> "Spanish"
        "armenian" -> "Armenian"
        "afghan" -> "Afghan"
        "arabic" -> "Arabic"
        "israel" -> "Israel"
        "fashion" -> "Fashion"
        "ostani" -> "IRIB Ostani"
        "turkish" -> "Turkish"
        "persian" -> "Persian"
        "ukraine" -> "Ukraine"
        "kurdish" -> "Kurdish"
        "irib" -> "IRIB"
        "news" -> "News"
        "worldcup" -> "Sport"
        "india" -> "Hindi"
        "movie" -> "Movie"
        "music" -> "Music"
        "radio" -> "Radio"
        "sport" -> "Sport"
        "documentary" -> "Documentary"
        "deutsch" -> "Deutsch"
        "international" -> "International"
        else -> "Other"
    }

    override suspend fun details(item: ContentItem): Pair<ContentItem, List<Season>> {
        val doc = document(item.pageUrl)
        // A link tag holds its URL in href, and the meta tags hold it in content; the logo then
        // fills both the poster and the backdrop.
        val logo = doc.selectFirst("meta[property=og:image], meta[name=twitter:image:src], link[rel=image_src]")?.let { it.absUrl(if (it.tagName() == "link") "href" else "content") }?.takeIf { it.isNotBlank() }
        val description = doc.selectFirst("meta[name=description], meta[property=og:description]")?.attr("content")?.trim()?.takeIf { it.isNotBlank() }
        // The page description replaces the item's own, becoming null when the page has none; live
        // items have no seasons.
        return item.copy(posterUrl = logo ?: item.posterUrl, backdropUrl = logo ?: item.backdropUrl, description = description) to emptyList()
    }

    override suspend fun playback(pageUrl: String): List<PlaybackSource> {
        val doc = document(pageUrl)
        // Without an embedded frame, streams are resolved from the channel page itself.
        val frame = doc.selectFirst("iframe[src*=/streams/], iframe[src*=/embed]")?.absUrl("src") ?: return PlaybackResolver(client).resolve(doc, pageUrl)

        // The frame is requested with the channel page as Referer.
        val bridge = document(frame, pageUrl)
        val resolver = PlaybackResolver(client)
        val primary = resolver.resolve(bridge, frame).map { it.copy(label = "Source 1") }
        // Alternate streams are listed as options of the link selector.
        val alternatePages = bridge.select("select[name=link] option[value]").mapNotNull { option ->
            val value = option.attr("value").trim()
            // Takes the first run of digits, e.g. "?link=3" gives 3; numbers up to 1 are skipped
            // because the frame itself is Source 1.
            val number = Regex("(?:link=)?(\\d+)", RegexOption.IGNORE_CASE).find(value)?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (number == null || number <= 1) return@mapNotNull null
            // A query-only value replaces the frame's query and keeps its path and drops its
            // fragment, e.g. .../streams/x?link=1 with "?link=2" gives .../streams/x?link=2.
            val target = if (value.startsWith('?')) {
                val base = URI(frame)
                URI(base.scheme, base.userInfo, base.host, base.port, base.path, value.removePrefix("?"), null).toString()
            } else {
                URI(frame).resolve(value).toString()
            }
            number to target
        }.distinctBy { it.second }
        if (alternatePages.isEmpty()) return primary
        // At most three alternate pages are fetched at once.
        val gate = Semaphore(3)
        val alternates = coroutineScope {
            alternatePages.map { (number, target) ->
                async {
                    gate.withPermit {
                        // A failing alternate becomes an empty list, so it doesn't cancel its
                        // siblings inside coroutineScope.
                        runCatching { resolver.resolve(document(target, pageUrl), target).map { it.copy(label = "Source $number") } }.getOrDefault(emptyList())
                    }
                }
            }.awaitAll().flatten()
        }
        // Primary sources come first, so a URL found twice keeps the "Source 1" label.
        return (primary + alternates).distinctBy { it.url }
    }

    private suspend fun document(url: String, referer: String? = null): Document = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) GarnozaTV/1.0.1").header("Accept-Language", "fa,en;q=0.8").apply { referer?.let { header("Referer", it) } }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Parsa TV HTTP ${response.code}")
            // The base URI is the final URL after redirects, so absUrl resolves links against it;
            // a missing body parses as an empty document.
            Jsoup.parse(response.body?.string().orEmpty(), response.request.url.toString())
        }
    }

    // First 12 bytes of the SHA-256 of the URL, as hex.
    private fun id(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8)).take(12).joinToString("") { "%02x".format(it) }

    companion object { const val BASE = "https://www.parsatv.com" }
}
