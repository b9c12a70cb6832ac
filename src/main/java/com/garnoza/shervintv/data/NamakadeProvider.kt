/*
 * Scrapes namakade.com pages with OkHttp and Jsoup to build catalogues, search results, season and
 * episode lists, and playback sources. Pages are fetched on the IO dispatcher by document. The
 * link-card heuristics in parseCatalogue then parse them, and both catalogue and search reuse that
 * parser. details loads the title page once, then posts season-selector requests for the other
 * seasons, at most three at a time. Item and episode ids are truncated SHA-256 hashes of the page
 * URL, so the same URL always yields the same id.
 */
package com.garnoza.shervintv.data

import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Every request through this client gets the interceptor's User-Agent and Accept; because header()
 * replaces, a User-Agent set on the request builder is overwritten.
 */
fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(25, TimeUnit.SECONDS)
    .followRedirects(true)
    .followSslRedirects(true)
    .addInterceptor { chain ->
        chain.proceed(
            chain.request()
                .newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) StreamBoxTV/1.0.1")
                .header("Accept", "*/*")
                .build()
        )
    }
    .cookieJar(object : CookieJar {
        // Cookies are held in memory, keyed by exact host, so a cookie set on one host is not
        // offered to another.
        private val cookies = mutableMapOf<String, List<Cookie>>()
        override fun saveFromResponse(url: HttpUrl, values: List<Cookie>) {
            // A new cookie replaces a stored one with the same name; all other stored cookies are
            // kept.
            this.cookies[url.host] = this.cookies[url.host].orEmpty().filter { old -> values.none { it.name == old.name } } + values
        }
        override fun loadForRequest(url: HttpUrl) = cookies[url.host].orEmpty().filter { it.matches(url) }
    })
    .build()

class NamakadeProvider(private val client: OkHttpClient) : ContentProvider {

    // Non-2xx throws IOException; the final URL after redirects is used as the base URI, so absUrl
    // resolves links against the page actually served.
    private suspend fun document(url: String): Document = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) GarnozaTV/1.0")
            .header("Accept-Language", "")
            .build()
            
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Namakade HTTP ${response.code}")
            val html = response.body?.string().orEmpty()
            Jsoup.parse(html, response.request.url.toString())
        }
    }

    override suspend fun catalogue(type: ContentType): List<ContentItem> {
        // Any failure of the dedicated endpoint, network or parsing, yields an empty list and
        // falls through to the home page.
        val dedicated = runCatching {
            parseCatalogue(document("$BASE${endpoints.getValue(type)}"), type)
        }.getOrDefault(emptyList())
        
        if (dedicated.isNotEmpty()) return dedicated

        // Unlike the dedicated endpoint, errors from the home page propagate to the caller.
        val doc = document("$BASE/home")
        return parseCatalogue(doc, type)
    }

    suspend fun search(query: String): List<ContentItem> {
        val value = query.trim()
        // Queries shorter than two characters after trimming return nothing without a request.
        if (value.length < 2) return emptyList()
        val first = searchTerm(value)
        if (first.isNotEmpty()) return first

        // Example: "the godfather part" with no results retries with "godfather", the longest word
        // of at least three characters (the first wins on ties); a single-word query skips the
        // retry.
        val fallback = value.split(Regex("\\s+")).filter { it.length >= 3 }.maxByOrNull { it.length }
        if (fallback == null || fallback.equals(value, ignoreCase = true)) return emptyList()
        return searchTerm(fallback)
    }

    private suspend fun searchTerm(value: String): List<ContentItem> {
        val url = "$BASE/search".toHttpUrl().newBuilder()
            .addQueryParameter("page", "search")
            .addQueryParameter("searchField", value)
            .build()
            .toString()
        return parseSearch(document(url))
    }

    // Ids depend only on the URL, so a link matching several types keeps the first type in movie,
    // series, show order.
    fun parseSearch(doc: Document): List<ContentItem> {
        return listOf(
            ContentType.MOVIE,
            ContentType.SERIES,
            ContentType.SHOW,
        )
            .flatMap { parseCatalogue(doc, it) }
            .distinctBy { it.id }
    }

    fun parseCatalogue(doc: Document, type: ContentType): List<ContentItem> {
        val links = doc.select("a[href]")
        val genres = mutableMapOf<String, LinkedHashSet<String>>()
        // A first pass over all links records which category headings precede each show link.
        if (type == ContentType.SHOW) {
            // Category headings apply to the show links that follow them.
            var currentGenre: String? = null
            for (link in links) {
                val url = link.absUrl("href").substringBefore('?')
                if (url.contains("/shows/category/", ignoreCase = true)) {
                    // "View All" links never become a genre; show links before any heading get no
                    // genre from this map.
                    link.text().replace(Regex("\\s+"), " ").trim().takeIf { it.isNotBlank() && !it.equals("View All", true) }
                        ?.let { currentGenre = it }
                } else if (matches(ContentType.SHOW, url)) {
                    val genre = currentGenre
                    if (genre != null) {
                        genres.getOrPut(url) { LinkedHashSet() }.add(genre)
                    }
                }
            }
        }
        
        val base = System.currentTimeMillis()
        // runCatching drops any single card that throws instead of failing the whole list.
        return links.mapIndexedNotNull { index, link ->
            runCatching {
                val url = link.absUrl("href").substringBefore('?')
                // Links must be on BASE, not under a blocked path, and match the requested type.
                if (!url.startsWith(BASE) || blocked.containsMatchIn(url) || !matches(type, url)) return@runCatching null
                
                // The card is the nearest matching ancestor, else the direct parent; its text
                // feeds the genre, director and episode regexes.
                val card = link.closest(".divPicMask1, .divPicMask2, [class*=divPicMask], li, article, .item, .video-item, .movie-item, .owl-item") ?: link.parent()
                val text = (card?.text() ?: link.text()).replace(Regex("\\s+"), " ").trim()
                
                val rawTitle = link.attr("title")
                    .ifBlank { link.selectFirst("h1, h2, h3, h4, .title")?.text().orEmpty() }
                    .ifBlank { card?.selectFirst("h1, h2, h3, h4, .title")?.text().orEmpty() }
                    .ifBlank { link.selectFirst("img[alt]")?.attr("alt").orEmpty() }
                    .ifBlank { link.text() }
                    .ifBlank { titleFromUrl(url, type) }
                
                // Example: "Foo Director: X Genre: Y" becomes "Foo".
                val title = rawTitle.replace(Regex("""(?i)\s*(watch now|episode[s]?:.*|director:.*|genre:.*)$"""), "").trim()
                if (title.length < 2 || title.equals("View All", true) || title.equals("Watch Now", true)) return@runCatching null

                val image = card?.selectFirst("img") ?: link.selectFirst("img")
                val poster = image?.let { img ->
                    val url = listOf("data-src", "data-original", "data-lazy-src", "src")
                        .map(img::absUrl)
                        .firstOrNull(String::isNotBlank)
                    if (type == ContentType.SERIES || type == ContentType.SHOW) {
                        // Dropping the thumbnail suffix points at the full-size poster.
                        url?.replace(Regex("_smallthumb(?=\\.[A-Za-z0-9]+(?:$|\\?))", RegexOption.IGNORE_CASE), "")
                    } else {
                        url
                    }
                }

                // A heading-derived genre takes priority over "Genre:" text found in the card.
                val genre = genres[url]?.joinToString(", ")
                    ?: Regex("""(?i)Genre:\s*(.*?)(?:Watch Now|$)""").find(text)?.groupValues?.get(1)?.trim()
                val director = Regex("""(?i)Director:\s*(.*?)(?:Genre:|Watch Now|$)""").find(text)?.groupValues?.get(1)?.trim()
                val episodes = Regex("""(?i)Episode[s]?:\s*(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull()
                val rating = card?.selectFirst("[data-average]")?.attr("data-average")
                
                ContentItem(
                    id = id(url),
                    type = type,
                    title = title,
                    pageUrl = url,
                    posterUrl = poster,
                    backdropUrl = poster,
                    genre = genre,
                    director = director,
                    episodeCount = episodes,
                    updatedAt = base - index,
                    rating = rating.validRating(maximum = 5),
                    latestEpisodeNumber = if (type == ContentType.SERIES || type == ContentType.SHOW) episodes else null
                )
            }.getOrNull()
        }.distinctBy { it.id }
    }

    // The title page is fetched once and reused for the active season.
    override suspend fun details(item: ContentItem): Pair<ContentItem, List<Season>> {
        val doc = document(item.pageUrl)
        val base = parseDetails(doc, item)
        val controls = doc.select("a.displayseason[seasonno]")
        // Each season control needs a numeric seasonno and a non-blank id attribute chosen by page
        // prefix; duplicates keep the first control per number.
        val seasons = controls.mapNotNull { control ->
            val number = control.attr("seasonno").toIntOrNull() ?: return@mapNotNull null
            val page = control.attr("pagename").ifBlank {
                if (item.type == ContentType.SHOW) "shows" else "series"
            }
            val sourceId = control.attr(if (page.startsWith("show")) "showsid" else "seriesid")
                .takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            Triple(number, page, sourceId)
        }.distinctBy { it.first }.sortedBy { it.first }

        // With zero or one season control, only the active season parsed from the main page is
        // returned.
        if (seasons.size <= 1) return base
        // The colored control marks the season the page already shows; otherwise the highest
        // season number is assumed.
        val activeSeason = doc.selectFirst("a.displayseason[style*=color]")
            ?.attr("seasonno")
            ?.toIntOrNull()
            ?: seasons.last().first
        // At most three season requests run at once.
        val seasonLimit = Semaphore(3)
        val parsed = coroutineScope {
            seasons.map { (number, page, sourceId) ->
                async {
                    seasonLimit.withPermit {
                        val seasonDocument =
                            if (number == activeSeason) doc else seasonDocument(number, page, sourceId, item.pageUrl)
                        // A failing season request throws out of coroutineScope, which cancels the
                        // other requests and fails details.
                        Season(number, parseEpisodes(seasonDocument, item, number))
                    }
                }
            }.awaitAll()
        }.filter { it.episodes.isNotEmpty() }.sortedBy { it.number }
        // The episode count is recomputed across all non-empty seasons.
        val updated = base.first.copy(episodeCount = parsed.sumOf { it.episodes.size })
        return updated to parsed
    }

    // The page description always replaces the item's, even when absent; backdrop and rating keep
    // their previous values if missing.
    fun parseDetails(doc: Document, item: ContentItem): Pair<ContentItem, List<Season>> {
        val description = doc.selectFirst("meta[name=description]")?.attr("content")?.takeIf { it.isNotBlank() }
        val backdrop = doc.selectFirst("meta[property=og:image]")?.absUrl("content")?.takeIf { it.isNotBlank() }
        val ratingSource = doc.selectFirst(".rateMedia[data-average], .rateMovieSS[data-average], [data-average][type]")?.attr("data-average")
        val rating = ratingSource.validRating(maximum = 5)
        // Without a colored season control, episodes are filed under season 1.
        val activeSeason = doc.selectFirst("a.displayseason[style*=color]")?.attr("seasonno")?.toIntOrNull() ?: 1
        val season = parseEpisodes(doc, item, activeSeason)

        val enriched = item.copy(
            backdropUrl = backdrop ?: item.backdropUrl,
            description = description,
            rating = rating ?: item.rating
        )
        return enriched to listOf(Season(activeSeason, season))
    }

    private fun parseEpisodes(doc: Document, item: ContentItem, seasonNumber: Int): List<Episode> {
        val links = doc.select("a[href*=/episodes/]")
        return links.mapNotNull { link ->
            val url = link.absUrl("href").substringBefore('?')
            val card = link.closest(".divBorder4, li, article") ?: link.parent()
            // The number comes from the card's label, else from the URL: ".../foo-episode-12"
            // gives 12; links with neither are dropped.
            val number = card?.selectFirst("[id^=divEpiNo], .episode-number, [class*=episode]")
                ?.text()
                ?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
                ?: Regex("""(?:episode|e)(?:-|_|\s)*(\d+)""", RegexOption.IGNORE_CASE).find(url)
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
                ?: return@mapNotNull null
            Episode(
                id = id(url),
                contentId = item.id,
                season = seasonNumber,
                number = number,
                title = "Episode $number",
                pageUrl = url,
                artworkUrl = link.selectFirst("img")?.let { image ->
                    listOf("data-src", "data-original", "src").map(image::absUrl).firstOrNull(String::isNotBlank)
                }
            )
        }.distinctBy { it.id }.sortedBy { it.number }
    }

    /** Posts the season selector request; non-2xx responses throw instead of yielding an empty season. */
    private suspend fun seasonDocument(number: Int, page: String, sourceId: String, referer: String) = withContext(Dispatchers.IO) {
        // The season number, page name and source id form the endpoint path, sent as an empty-form
        // POST.
        val request = Request.Builder()
            .url("$BASE/views/season/$number/$page/$sourceId")
            .post(FormBody.Builder().build())
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) GarnozaTV/1.0.1")
            .header("Referer", referer)
            .header("X-Requested-With", "XMLHttpRequest")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Namakade season HTTP ${response.code}")
            // Relative links in the fragment resolve against BASE.
            Jsoup.parse(response.body?.string().orEmpty(), BASE)
        }
    }

    override suspend fun playback(pageUrl: String): List<PlaybackSource> {
        // A new resolver is built for each call; link extraction is left entirely to it.
        val resolver = PlaybackResolver(client)
        val doc = document(pageUrl)
        return resolver.resolve(doc, pageUrl)
    }

    private fun matches(type: ContentType, url: String) = when (type) {
        // "/movies/" and hyphen-prefixed forms such as "/foo-movies/" both count as movies.
        ContentType.MOVIE -> url.contains(Regex("""/(?:[^/]+-)?movies/"""))
        ContentType.SERIES -> url.contains(Regex("""/series(?:es)?/"""))
        // Category listings and episode pages under shows are excluded so they are not taken for
        // show titles.
        ContentType.SHOW -> url.contains(Regex("""/show[s]?/""")) && !url.contains("/shows/category/", true) && !url.contains("/episodes/", true)
        ContentType.LIVE -> url.contains(Regex("""/(?:livetv|live-tv|channel)/"""))
    }

    private fun titleFromUrl(url: String, type: ContentType): String {
        val segments = URI(url).path.split('/').filter(String::isNotBlank)
        val last = segments.lastOrNull().orEmpty()
        val segment = if (type == ContentType.LIVE && last.matches(Regex("")) && segments.size > 1) segments[segments.lastIndex - 1] else last
        // Example: "/movies/the-big-day" gives "the big day".
        return URLDecoder.decode(segment, "UTF-8").replace('-', ' ').replace('+', ' ').trim()
    }
    // 12 digest bytes give a 24-character hex id.
    private fun id(url: String) = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
    private fun String?.validRating(maximum: Int): String? {
        val value = this?.trim()?.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
        // Trailing zeros go: 4.0 gives "4 / 5", and 10.0 gives "10 / 5" because trimEnd stops at
        // the non-zero "1".
        return value.toString().trimEnd('0').trimEnd('.') + " / $maximum"
    }

    companion object {
        const val BASE = "https://namakade.com"
        private val endpoints = mapOf(
            ContentType.MOVIE to "/best-movies",
            ContentType.SERIES to "/best-serial",
            ContentType.SHOW to "/show",
            ContentType.LIVE to "/livetvs"
        )
        /**
         * Cartoon and music-video paths are excluded even when they match a content type.
         */
        private val blocked = Regex("""/(cartoon|music(?:-|_)video|musicvideo)(/|$)""", RegexOption.IGNORE_CASE)
    }
}
