/*
 * Scrapes a movie and series site into catalogue items, detail pages with seasons and episodes,
 * and playable stream sources. Catalogue listing pages are fetched concurrently and parsed card by
 * card; for series, an explore page of recent episodes re-stamps and re-sorts the matching shows.
 * Details and episodes come from one page fetch, and their ids are `providerKey` hashes of page
 * URLs so the same URL always gets the same id. Playback either posts a form id to the play
 * endpoint or uses the page directly, tries embedded player frames from highest quality down, and
 * only then falls back to `PlaybackResolver`.
 */
package com.garnoza.shervintv.data

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.internal.StringUtil
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * The shared `client` is used for every request here and is also handed to each new
 * `PlaybackResolver`.
 */
class FarsiPlexProvider(
    internal val client: OkHttpClient
) : ContentProvider {
    /**
     * Types without an entry in `endpoints` return an empty list without any network call; a
     * failed listing page fetch throws from `document`.
     */
    override suspend fun catalogue(type: ContentType): List<ContentItem> {
        val path = endpoints[type] ?: return emptyList()
        val initial = document("$BASE$path")
        // The highest page number linked from the first page decides how many pages to load. For
        // example, links to /page/2/ and /page/37/ give 37, capped to 12; with no such links the
        // result is 1.
        val lastPage = initial.select("a[href*=/page/]")
            .mapNotNull { anchor ->
                Regex("""/page/(\d+)/?""")
                    .find(anchor.absUrl("href"))
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
            }
            .maxOrNull()
            ?.coerceAtMost(MAX_CATALOGUE_PAGES)
            ?: 1
        // A single page skips the coroutine scope and reuses the already parsed first page.
        val documents = if (lastPage == 1) {
            listOf(initial)
        } else {
            coroutineScope {
                (1..lastPage)
                    .map { page ->
                        async {
                            // Page 1 is never fetched twice; `awaitAll` keeps results in page
                            // order, and any failed page fails the whole call.
                            if (page == 1) initial else document("$BASE${path}page/$page/")
                        }
                    }
                    .awaitAll()
            }
        }
        // Stamps are generation minus 10 000 per page minus the card's index, so ordering holds
        // while a page has fewer than 10 000 cards; `distinctBy` keeps the first, that is
        // earliest-page, copy of an id.
        val generation = System.currentTimeMillis()
        // Each later page is stamped further in the past so earlier pages sort first.
        val catalogue = documents
            .flatMapIndexed { pageIndex, doc ->
                parseCatalogue(doc, type, generation - pageIndex * 10_000L)
            }
            .distinctBy { it.id }
        // Only series are matched against recent episodes.
        if (type != ContentType.SERIES) return catalogue

        // Series that appear on the explore page get their newest episode attached and move up.
        val latest = runCatching { parseLatestEpisodes(document("$BASE/explore/")) }
            .getOrDefault(emptyList())
            .associateBy { normalizedTitle(it.seriesTitle) }
        // A failed or empty explore page leaves the catalogue in its page order.
        if (latest.isEmpty()) return catalogue

        // Titles are matched through `normalizedTitle`, so a show and its explore entry pair up
        // only when their normalized forms are equal. A matched show takes the episode's season
        // and number and a stamp of generation minus its explore position, then the whole list is
        // re-sorted by `updatedAt`; unmatched items keep their page stamps.
        return catalogue
            .map { item ->
                val latestEpisode = latest[normalizedTitle(item.title)] ?: return@map item
                item.copy(
                    updatedAt = generation - latestEpisode.order,
                    latestSeason = latestEpisode.season,
                    latestEpisodeNumber = latestEpisode.episode
                )
            }
            .sortedByDescending { it.updatedAt }
    }

    /**
     * Each card is parsed inside `runCatching`, so an exception drops only that card. `order`
     * counts every matched card, including ones skipped, so `updatedAt` falls by one per card
     * position below `refreshedAt`.
     */
    fun parseCatalogue(
        doc: Document,
        type: ContentType,
        refreshedAt: Long = System.currentTimeMillis()
    ): List<ContentItem> {
        val selector = when (type) {
            ContentType.MOVIE -> "article.item.movies"
            ContentType.SERIES -> "article.item.tvshows"
            else -> return emptyList()
        }
        return doc.select(selector)
            .mapIndexedNotNull { order, card ->
                runCatching {
                    val link = card.selectFirst(".poster a[href], h3 a[href]")
                        ?: return@runCatching null
                    // Query strings are cut off so the same page always hashes to the same id.
                    val pageUrl = link.absUrl("href").substringBefore('?')
                    // Links pointing off the site are discarded.
                    if (!pageUrl.startsWith(BASE)) return@runCatching null
                    // The heading text is preferred; the poster's alt text is the fallback, and a
                    // card with neither is skipped.
                    val title = card.selectFirst("h3")?.text()?.clean().orEmpty().ifBlank {
                        card.selectFirst(".poster img")?.attr("alt")?.clean().orEmpty()
                    }
                    if (title.isBlank()) return@runCatching null
                    // An element id like "post-123" yields "123"; with no id the URL hash is used
                    // instead.
                    val sourceId = card.id().removePrefix("post-").ifBlank { hash(pageUrl) }
                    val poster = card.selectFirst(".poster img")
                        ?.bestImage()
                        ?.fullSizeArtwork()
                    val metadata = card.select(".metadata span").joinToString(" ") { it.text() }
                    // The poster doubles as backdrop until `parseDetails` finds a proper backdrop;
                    // the year is the first four-digit run in the joined metadata text.
                    ContentItem(
                        id = providerKey(pageUrl),
                        type = type,
                        title = title,
                        pageUrl = pageUrl,
                        posterUrl = poster,
                        backdropUrl = poster,
                        description = card.selectFirst(".texto")?.text()?.clean()?.takeIf(String::isNotBlank),
                        year = Regex("\\d{4}").find(metadata)?.value,
                        genre = card.select(".genres a").joinToString(", ") { it.text().clean() }
                            .takeIf(String::isNotBlank),
                        providerId = OnDemandProvider.FARSIPLEX.id,
                        sourceContentId = sourceId,
                        rating = validRating(card.selectFirst(".rating")?.text(), maximum = 10),
                        updatedAt = refreshedAt - order
                    )
                }.getOrNull()
            }
    }

    /**
     * Recent episode cards become `LatestEpisode` rows, keeping only the first card per normalized
     * series title, which is the earliest on the page since `order` is the card index.
     */
    fun parseLatestEpisodes(doc: Document): List<LatestEpisode> {
        return doc.select("#dt-episodes article.episodes")
            .mapIndexedNotNull { order, card ->
                val seriesTitle = card.selectFirst(".data .serie")?.text()?.clean().orEmpty()
                val identifier = card.selectFirst(".data > span:not(.serie)")?.text().orEmpty()
                // Accepts identifiers such as "S02 - E05" or "s1e3", giving season 2 episode 5 or
                // season 1 episode 3; a card without this pattern, an episode link or a series
                // title is dropped.
                val match = Regex("""S(\d+)\s*[-:.]?\s*E(\d+)""", RegexOption.IGNORE_CASE).find(identifier)
                    ?: return@mapIndexedNotNull null
                val link = card.selectFirst("a[href*=/episode/]") ?: return@mapIndexedNotNull null
                if (seriesTitle.isBlank()) return@mapIndexedNotNull null
                LatestEpisode(
                    seriesTitle = seriesTitle,
                    season = match.groupValues[1].toIntOrNull() ?: return@mapIndexedNotNull null,
                    episode = match.groupValues[2].toIntOrNull() ?: return@mapIndexedNotNull null,
                    pageUrl = link.absUrl("href").substringBefore('?'),
                    artworkUrl = card.selectFirst("img")?.bestImage()?.fullSizeArtwork(),
                    order = order
                )
            }
            .distinctBy { normalizedTitle(it.seriesTitle) }
    }

    /**
     * Fetches the item's page and merges what it finds over the existing item.
     */
    override suspend fun details(item: ContentItem): Pair<ContentItem, List<Season>> {
        return parseDetails(document(item.pageUrl), item)
    }

    /**
     * Page fields override the item only when present; otherwise the item's own values are kept.
     */
    fun parseDetails(
        doc: Document,
        item: ContentItem
    ): Pair<ContentItem, List<Season>> {
        val poster = doc.selectFirst(".sheader .poster img")
            ?.bestImage()
            ?.fullSizeArtwork()
        // The player cover is tried first, then the og:image meta tag, and finally the item's
        // current backdrop.
        val backdrop = (
            doc.selectFirst("#fakeplayer .cover, .fakeplayer .cover, .playex .cover")
                ?.elementArtwork()
                ?: doc.selectFirst("meta[property=og:image]")?.absUrl("content")
                    ?.takeIf(String::isNotBlank)
            )
            ?.fullSizeArtwork()
            ?: item.backdropUrl
        // The original title is taken from the first custom field whose label mentions "original
        // title", case-insensitively.
        val originalTitle = doc.select(".custom_fields")
            .firstOrNull { field ->
                field.selectFirst("b, .variante")
                    ?.text()
                    ?.contains("original title", ignoreCase = true) == true
            }
            ?.selectFirst(".valor, span")
            ?.text()
            ?.clean()
            ?.takeIf(String::isNotBlank)
        val description = doc.selectFirst("#info .wp-content, .wp-content[itemprop=description], .sbox .wp-content")
            ?.text()
            ?.clean()
            ?.takeIf(String::isNotBlank)
        val dateText = doc.selectFirst(".extra .date")?.text().orEmpty()
        val genre = doc.select(".sgeneros a")
            .joinToString(", ") { it.text().clean() }
            .takeIf(String::isNotBlank)
        val rating = validRating(
            doc.selectFirst("[itemprop=ratingValue], .dt_rating_vgs")?.text(),
            maximum = 10
        )
        // Seasons are numbered by position as a fallback, but `Season.number` comes from the first
        // sorted episode, which may carry its own numbering; empty seasons are dropped and
        // duplicate numbers keep the first.
        val seasons = doc.select("#seasons .se-c")
            .mapIndexedNotNull { seasonIndex, season ->
                val seasonNumber = seasonIndex + 1
                season.select(".episodios li")
                    .mapIndexedNotNull { episodeIndex, episode ->
                        parseEpisode(episode, item, seasonNumber, episodeIndex + 1)
                    }
                    .distinctBy(Episode::id)
                    .sortedBy(Episode::number)
                    .takeIf(List<Episode>::isNotEmpty)
                    ?.let { Season(it.first().season, it) }
            }
            .distinctBy(Season::number)
            .sortedBy(Season::number)
        // Falls back to the catalogue title when the page has no non-blank heading.
        val title = doc.selectFirst(".sheader h1, h1")?.text()?.clean()?.takeIf(String::isNotBlank)
            ?: item.title
        // The latest season and episode are the last entries after sorting, so they are the
        // highest numbers parsed; an empty season list keeps the item's previous values and sets
        // `episodeCount` to null.
        return item.copy(
            title = title,
            originalTitle = originalTitle ?: item.originalTitle,
            posterUrl = poster ?: item.posterUrl,
            backdropUrl = backdrop,
            description = description ?: item.description,
            year = Regex("\\d{4}").find(dateText)?.value ?: item.year,
            genre = genre ?: item.genre,
            episodeCount = seasons.sumOf { it.episodes.size }.takeIf { it > 0 },
            providerId = OnDemandProvider.FARSIPLEX.id,
            sourceContentId = item.sourceContentId.ifBlank { hash(item.pageUrl) },
            rating = rating ?: item.rating,
            latestSeason = seasons.lastOrNull()?.number ?: item.latestSeason,
            latestEpisodeNumber = seasons.lastOrNull()?.episodes?.lastOrNull()?.number
                ?: item.latestEpisodeNumber
        ) to seasons
    }

    /**
     * Returns null when the episode has no link or links off the site; otherwise numbering from
     * the list position is used unless the page text gives its own.
     */
    private fun parseEpisode(
        element: Element,
        item: ContentItem,
        fallbackSeason: Int,
        fallbackEpisode: Int
    ): Episode? {
        val link = element.selectFirst(".episodiotitle a[href], a[href*=/episode/]")
            ?: return null
        val pageUrl = link.absUrl("href").substringBefore('?')
        if (!pageUrl.startsWith(BASE)) return null
        var season = fallbackSeason
        var number = fallbackEpisode
        // A numbering such as "3 - 7" sets season 3 and episode 7; a part that fails to parse
        // keeps its fallback.
        element.selectFirst(".numerando")?.text().orEmpty().let { numbering ->
            Regex("""(\d+)\s*-\s*(\d+)""").find(numbering)?.let { match ->
                season = match.groupValues[1].toIntOrNull() ?: season
                number = match.groupValues[2].toIntOrNull() ?: number
            }
        }
        return Episode(
            id = providerKey(pageUrl),
            contentId = item.id,
            season = season,
            number = number,
            title = link.text().clean().ifBlank { "Episode $number" },
            pageUrl = pageUrl,
            artworkUrl = element.selectFirst("img")?.bestImage()?.fullSizeArtwork()
        )
    }

    /**
     * Pages with a play form are resolved through the POST response; otherwise the page itself is
     * searched for players.
     */
    override suspend fun playback(pageUrl: String): List<PlaybackSource> {
        val pageDocument = document(pageUrl)
        val playbackDocument = pageDocument.selectFirst("form[action*=/play/] input[name=id]")
            ?.let { input -> postPlayback(input.attr("value"), pageUrl) }
            ?: pageDocument
        // Embedded player sources win when any are found.
        resolvePlayerSources(playbackDocument).takeIf(List<PlaybackSource>::isNotEmpty)?.let { return it }

        return PlaybackResolver(client).resolve(playbackDocument, pageUrl)
    }

    /**
     * Embeds are tried from the highest quality label down, a label like "1080p" ranking as 1080
     * and a missing one as 0. The first embed that yields any source ends the search; a failing
     * embed is skipped.
     */
    private suspend fun resolvePlayerSources(playbackDocument: Document): List<PlaybackSource> {
        val embeds = playbackDocument.select("iframe[src*=/jwplayer/]")
            .map { frame ->
                val url = frame.absUrl("src")
                // The quality label is read from the embed's decoded source parameter, not from
                // the frame URL.
                url to decodeQueryParameter(url, "source")?.let(::qualityLabel)
            }
            .sortedByDescending { (_, label) -> label?.filter(Char::isDigit)?.toIntOrNull() ?: 0 }
        for ((embedUrl, embedLabel) in embeds) {
            val resolved = runCatching {
                parseResolvedPlayer(playerDocument(embedUrl, playbackDocument.location()), embedUrl, embedLabel)
            }.getOrDefault(emptyList())
            if (resolved.isNotEmpty()) return resolved.distinctBy(PlaybackSource::url)
        }
        return emptyList()
    }

    /**
     * Loads an embed page with the playback page as Referer; a non-success status throws an
     * exception carrying the HTTP code.
     */
    private suspend fun playerDocument(url: String, referer: String): Document {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header("Referer", referer)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) StreamBoxTV/1.11")
                .build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { response.code }
                Jsoup.parse(response.body.string(), url)
            }
        }
    }

    /**
     * Posts the form id to the play endpoint; the response is parsed with that endpoint as its
     * base URI so relative links resolve against it.
     */
    private suspend fun postPlayback(sourceId: String, referer: String): Document {
        return withContext(Dispatchers.IO) {
            val form = FormBody.Builder()
                .add("id", sourceId)
                .build()
            val request = Request.Builder()
                .url("$BASE/play/")
                .post(form)
                .header("Referer", referer)
                .header("Origin", BASE)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) StreamBoxTV/1.11")
                .build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { response.code }
                Jsoup.parse(response.body.string(), "$BASE/play/")
            }
        }
    }

    /**
     * Builds one source per distinct http or https URL in the source parameter of player frames,
     * all using the same referer headers.
     */
    fun parsePlayback(doc: Document, referer: String): List<PlaybackSource> {
        return doc.select("iframe[src*=/jwplayer/]")
            .mapNotNull { frame -> decodeQueryParameter(frame.absUrl("src"), "source") }
            .distinct()
            .map { source ->
                PlaybackSource(
                    url = source,
                    type = PlaybackResolver(client).streamType(source),
                    headers = streamHeaders(referer),
                    label = qualityLabel(source)
                )
            }
    }

    /**
     * Collects "file" and "file2" values from inline scripts; an explicit label applies to every
     * source, otherwise each URL's own quality label is used.
     */
    fun parseResolvedPlayer(
        doc: Document,
        referer: String,
        label: String? = null
    ): List<PlaybackSource> {
        val scripts = doc.select("script").joinToString("\n") { it.data() + it.html() }
        // The captured value allows backslash escapes, so quoted URLs with escaped slashes or
        // quotes are matched whole.
        return Regex("""\"file(?:2)?\"\s*:\s*\"((?:\\.|[^\"])*)\"""")
            .findAll(scripts)
            .map { match -> decodeJsonUrl(match.groupValues[1]) }
            .filter { url -> url.startsWith("https://") || url.startsWith("http://") }
            .distinct()
            .map { url ->
                PlaybackSource(
                    url = url,
                    type = PlaybackResolver(client).streamType(url),
                    headers = streamHeaders(referer),
                    label = label ?: qualityLabel(url)
                )
            }
            .toList()
    }

    /**
     * These headers go with each stream source so the player repeats them when fetching media.
     */
    private fun streamHeaders(referer: String) = mapOf(
        "Referer" to referer,
        "Origin" to BASE,
        "User-Agent" to "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) StreamBoxTV/1.11"
    )

    /**
     * Finds three or four digits followed by "p" in any case; "video_1080P.mp4" gives "1080p", and
     * no match gives null.
     */
    private fun qualityLabel(url: String): String? =
        Regex("""(\d{3,4})p""", RegexOption.IGNORE_CASE)
            .find(url)
            ?.groupValues
            ?.get(1)
            ?.plus("p")

    /**
     * `sortedByDescending` is stable, so sources of equal quality keep their input order.
     */
    fun preferHighestQuality(sources: List<PlaybackSource>): List<PlaybackSource> =
        sources.sortedByDescending(::qualityOf)

    /**
     * Digits in the label win, then the URL's quality label, then 0.
     */
    private fun qualityOf(source: PlaybackSource): Int =
        source.label
            ?.filter(Char::isDigit)
            ?.toIntOrNull()
            ?: qualityLabel(source.url)?.filter(Char::isDigit)?.toIntOrNull()
            ?: 0

    private fun decodeJsonUrl(value: String): String =
        value.replace("\\/", "/")
            .replace("\\u0026", "&", ignoreCase = true)
            .replace("\\u003d", "=", ignoreCase = true)
            .replace("&amp;", "&")

    /**
     * Returns the first decoded value of the named parameter, or null when the URL cannot be
     * parsed, the name is absent or the value is not an http or https URL.
     */
    private fun decodeQueryParameter(url: String, name: String): String? {
        return runCatching {
            URI(url).rawQuery
                ?.split('&')
                ?.firstNotNullOfOrNull { part ->
                    val pair = part.split('=', limit = 2)
                    // A part without "=" never matches, even if its name does.
                    if (URLDecoder.decode(pair[0], Charsets.UTF_8.name()) == name && pair.size == 2) {
                        URLDecoder.decode(pair[1], Charsets.UTF_8.name())
                    } else {
                        null
                    }
                }
        }.getOrNull()?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    }

    /**
     * Plain page fetch on the IO dispatcher with the site root as Referer; the parsed document
     * keeps `url` as its base so `absUrl` works.
     */
    internal suspend fun document(url: String): Document {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header("Referer", "$BASE/")
                .build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { response.code }
                Jsoup.parse(response.body.string(), url)
            }
        }
    }

    /**
     * Lazy-load attributes are checked before `src`, so the real image wins over a placeholder;
     * each is resolved to an absolute URL.
     */
    private fun Element.bestImage(): String? =
        listOf("data-src", "data-lazy-src", "data-original", "src")
            .firstNotNullOfOrNull { attr -> absUrl(attr).takeIf(String::isNotBlank) }

    /**
     * Falls back to a CSS `url(...)` in the style attribute when no image attribute is set.
     */
    private fun Element.elementArtwork(): String? {
        bestImage()?.let { return it }
        val style = attr("style")
        val relative = Regex("""url\(['"]?([^)'"]+)""")
            .find(style)
            ?.groupValues
            ?.get(1)
            ?: return null
        // When resolving against the base URI gives nothing, the raw URL from the style is
        // returned as found.
        return StringUtil.resolve(baseUri(), relative).takeIf(String::isNotBlank) ?: relative
    }

    private fun String.fullSizeArtwork(): String {
        return replace(Regex("", RegexOption.IGNORE_CASE), "")
    }

    /**
     * Collapses any whitespace run to one space and trims the ends.
     */
    private fun String.clean() = replace(Regex("\\s+"), " ").trim()

    private fun normalizedTitle(value: String) = value.lowercase()
        .replace(Regex(""), "")

    /**
     * Non-numeric, zero or negative values give null; "7.50" becomes "7.5 / 10" and "8" becomes "8
     * / 10".
     */
    private fun validRating(value: String?, maximum: Int): String? =
        value?.trim()
            ?.toDoubleOrNull()
            ?.takeIf { it > 0 }
            ?.let { "${it.toString().trimEnd('0').trimEnd('.')} / $maximum" }

    /**
     * `order` is the card's position on the explore page and is subtracted from the catalogue
     * stamp.
     */
    data class LatestEpisode(
        val seriesTitle: String,
        val season: Int,
        val episode: Int,
        val pageUrl: String,
        val artworkUrl: String?,
        val order: Int
    )

    /**
     * Prefixes the provider id so keys from different providers cannot collide.
     */
    private fun providerKey(url: String) = "${OnDemandProvider.FARSIPLEX.id}:${hash(url)}"

    /**
     * Keeps the first 12 bytes of the SHA-256 digest, giving a 24-character lowercase hex string.
     */
    private fun hash(value: String) = MessageDigest
        .getInstance("SHA-256")
        .digest(value.toByteArray())
        .take(12)
        .joinToString("") { byte -> "%02x".format(byte) }

    companion object {
        const val BASE = "https://farsiplex.com"
        /**
         * Upper bound on listing pages fetched per catalogue call, whatever the site links to.
         */
        private const val MAX_CATALOGUE_PAGES = 12
        private val endpoints = mapOf(
            ContentType.MOVIE to "/movie/",
            ContentType.SERIES to "/tvshow/"
        )
    }
}
