/*
 * Calls each provider directly with defaultHttpClient against StandIn, which the companion starts
 * once for the class. Listings go through assertListed, then details and playback are checked. The
 * requests StandIn logged are read back to confirm the method, path and headers the providers
 * sent. The last two tests cover IptvOrgProvider's file cache and TvGuideParser on its own.
 */
package com.garnoza.shervintv.data

import com.garnoza.shervintv.StandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The four sources against the stand-in server, through the providers as CatalogueRepository builds them. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val client = defaultHttpClient()

    /**
     * Checks the titles in order, that no two items share an id and that every item has a genre.
     */
    private fun assertListed(items: List<ContentItem>, titles: List<String>) {
        assertEquals(titles, items.map { it.title })
        assertEquals(items.size, items.map { it.id }.toSet().size)
        assertTrue(items.all { !it.genre.isNullOrBlank() })
    }

    /**
     * last throws when no logged request matches, so a bare call also asserts that the request was
     * made.
     */
    private fun logged(method: String, path: String) = StandIn.requests().last { it["method"] == method && it["path"] == path }

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.header(name: String) = (this["headers"] as Map<String, Any?>)[name]

    @Test
    fun namakadeListsSearchesOpensSeasonsAndPlays() = runBlocking {
        val namakade = NamakadeProvider(client)
        val movies = namakade.catalogue(ContentType.MOVIE)
        assertListed(movies, listOf("The Salesman", "A Separation", "Children of Heaven", "The Cow"))
        assertEquals(listOf("Drama", "Drama - Family", "Family", "Drama"), movies.map { it.genre })
        assertEquals("Asghar Farhadi", movies[0].director)
        assertEquals("https://namakade.com/images/movies/the-salesman.png", movies[0].posterUrl)
        val shows = namakade.catalogue(ContentType.SHOW)
        assertListed(shows, listOf("Khandevaneh", "Dorehami", "Ashpazi Ba Ma"))
        assertEquals(listOf("Talk Shows", "Talk Shows", "Cooking"), shows.map { it.genre })
        // The thumbnail suffix is dropped for the full-size poster.
        assertEquals("https://namakade.com/images/shows/khandevaneh.png", shows[0].posterUrl)

        assertEquals(listOf("A Separation"), namakade.search("separation").map { it.title })
        // A leading "the" in the query does not stop Shahrzad from matching.
        assertEquals(listOf("Shahrzad"), namakade.search("the shahrzad").map { it.title })
        assertEquals(emptyList<ContentItem>(), namakade.search("qwxzv"))

        val series = namakade.catalogue(ContentType.SERIES).first { it.title == "Shahrzad" }
        // The seven episodes in the listing match the three of season 1 and four of season 2 found
        // in its details, each with its own id.
        assertEquals(7, series.episodeCount)
        val (detail, seasons) = namakade.details(series)
        assertEquals("Love and politics in 1950s Tehran.", detail.description)
        assertEquals(listOf(1 to listOf(1, 2, 3), 2 to listOf(1, 2, 3, 4)), seasons.map { s -> s.number to s.episodes.map { it.number } })
        assertEquals(7, seasons.flatMap { it.episodes }.map { it.id }.toSet().size)
        // Seasons are fetched by a POST marked as XMLHttpRequest.
        assertEquals("XMLHttpRequest", logged("POST", "/views/season/1/series/21").header("X-Requested-With"))

        val episode = seasons[0].episodes[1]
        val sources = namakade.playback(episode.pageUrl)
        assertEquals(listOf("https://namakade.com/media/series/shahrzad/s1e2/index.m3u8"), sources.map { it.url })
        // The stream is requested with the episode page as Referer.
        assertEquals(episode.pageUrl, sources[0].headers["Referer"])
        // The higher of a movie's two streams comes first.
        assertTrue(namakade.playback(movies[0].pageUrl).first().url.endsWith("/the-salesman/index-720p.m3u8"))
        // A stream URL in an inline script may be written with JSON-escaped slashes.
        val script = Jsoup.parse("""<script>player({"file":"https:\/\/namakade.com\/live\/index.m3u8"})</script>""")
        assertEquals(listOf("https://namakade.com/live/index.m3u8"), PlaybackResolver(client).resolve(script, "").map { it.url })
    }

    @Test
    fun farsiPlexPagesLatestEpisodesSeasonsAndPlayerForm() = runBlocking {
        val farsiplex = FarsiPlexProvider(client)
        val movies = farsiplex.catalogue(ContentType.MOVIE)
        assertListed(movies, listOf("Gilaneh", "About Elly", "Taste of Cherry"))
        assertEquals(listOf("Drama, War", "2005", "7.1 / 10"), listOf(movies[0].genre, movies[0].year, movies[0].rating))
        assertTrue(movies.all { it.posterUrl!!.startsWith("https://farsiplex.com/wp-content/uploads/") })
        // Page 2 of the movie listing must have been fetched.
        logged("GET", "/movie/page/2/")

        // A series with a new episode on /explore/ moves up from page 2, marked with that episode.
        val series = farsiplex.catalogue(ContentType.SERIES)
        assertListed(series, listOf("The Good the Bad", "Gando", "Zero Degree Turn"))
        // The first series carries season 1, episode 2 as its latest episode.
        assertEquals(1 to 2, series[0].latestSeason to series[0].latestEpisodeNumber)

        val (detail, seasons) = farsiplex.details(series[2])
        assertEquals("مدار صفر درجه", detail.originalTitle)
        // Season numbers are kept as listed, 2 and 3, not renumbered from 1.
        assertEquals(listOf(2 to listOf(1, 2), 3 to listOf(1, 2)), seasons.map { s -> s.number to s.episodes.map { it.number } })

        val episode = farsiplex.details(series[1]).second[0].episodes[1]
        val sources = farsiplex.playback(episode.pageUrl)
        assertEquals(1, sources.size)
        // The single source is a 720p HLS URL carrying token and expires query parameters, with
        // the player page as its Referer. The POST to /play/ was sent with the episode page as
        // Referer.
        assertTrue(sources[0].url.startsWith("https://farsiplex.com/media/series/gando/s1e2-720p.m3u8?token="))
        assertTrue("&expires=" in sources[0].url)
        assertEquals(StreamType.HLS to "720p", sources[0].type to sources[0].label)
        assertTrue(sources[0].headers.getValue("Referer").startsWith("https://farsiplex.com/jwplayer/?source="))
        assertEquals(episode.pageUrl, logged("POST", "/play/").header("Referer"))
    }

    @Test
    fun parsaListsCategoriesLogoDescriptionAndAlternates() = runBlocking {
        val parsa = ParsaTvProvider(client)
        val channels = parsa.catalogue(ContentType.LIVE)
        assertListed(channels, listOf("Manoto", "BBC Persian", "IRINN", "Varzesh"))
        assertEquals(listOf("Persian", "Persian", "News", "Sport"), channels.map { it.genre })

        val (detail, _) = parsa.details(channels[0])
        assertEquals("https://www.parsatv.com/images/logos/manoto.png", detail.posterUrl)
        assertEquals("Manoto live from London.", detail.description)

        val sources = parsa.playback(channels[2].pageUrl)
        // IRINN has three alternates, each labelled by its number. The Referer of alternate n is
        // the fetch page with link=n, so index 1 uses link=2.
        assertEquals((1..3).map { "https://www.parsatv.com/live/irinn/$it/playlist.m3u8" }, sources.map { it.url })
        assertEquals(listOf("Source 1", "Source 2", "Source 3"), sources.map { it.label })
        assertEquals("https://www.parsatv.com/streams/fetch/irinn.php?link=2", sources[1].headers["Referer"])
    }

    @Test
    fun iptvOrgPlaylistGuideHeadersAndOfflineCache() = runBlocking {
        val dir = Files.createTempDirectory("iptvorg").toFile()
        val iptv = IptvOrgProvider(client, dir)
        // The playlist is cached in the temporary directory as catalogue.m3u for the offline cases
        // below.
        val channels = iptv.catalogue(ContentType.LIVE)
        // The DRM-protected channel is left out; a channel listed under two groups is one item.
        assertListed(channels, listOf("Manoto TV", "Radio Javan TV", "Iran International", "IRIB 3"))
        assertEquals("Entertainment, General", channels[0].genre)
        assertEquals("https://iptv-org.github.io/logos/manoto-tv.png", channels[0].posterUrl)

        val guide = iptv.details(channels[0]).first.description.orEmpty()
        // The guide text is "Now:" with the current programme and its start time, then "Next" with
        // the following one.
        assertTrue(guide, Regex("Now: Manoto TV at \\d\\d:\\d\\d\nNext \\d\\d:\\d\\d: Manoto TV at \\d\\d:\\d\\d").matches(guide))
        val sources = iptv.playback(channels[0].pageUrl)
        assertEquals("https://www.manototv.com/", sources.single().headers["Referer"])
        // Headers come from the playlist per channel: a Referer for Manoto TV and a User-Agent for
        // Iran International.
        assertEquals("Mozilla/5.0 StandIn", iptv.playback(channels[2].pageUrl).single().headers["User-Agent"])

        // A playlist without channels leaves the cache as it was and the catalogue comes from it.
        val cached = File(dir, "catalogue.m3u").readText()
        val empty = IptvOrgProvider(client, dir, "https://iptv-org.github.io/iptv/countries/zz.m3u")
        assertEquals(channels.map { it.id }, empty.catalogue(ContentType.LIVE).map { it.id })
        assertEquals(cached, File(dir, "catalogue.m3u").readText())

        StandIn.stop()
        try {
            // With the server down, a new provider on the same directory still lists every channel
            // from the cache.
            assertEquals(channels.map { it.id }, IptvOrgProvider(client, dir).catalogue(ContentType.LIVE).map { it.id })
        } finally {
            StandIn.start()
        }
    }

    @Test
    fun guideKeepsRunningAndComingProgrammesOfTheNextDay() {
        // The clock is fixed, and at gives the XMLTV timestamp, in UTC, of now plus that many
        // minutes.
        val now = 1_800_000_000_000L
        fun at(minutes: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(now + minutes * 60_000))
        fun programme(title: String, from: Long, to: Long) = """<programme start="${at(from)}" stop="${at(to)}" channel="a"><title>$title</title></programme>"""
        // The programmes are Later from 30 to 60 min, Ended from −60 to 0, Running from −10 to 30,
        // Tomorrow from 25 h to 26 h ahead, and Inverted from 40 to 35.
        val xml = "<tv>" + programme("Later", 30, 60) + programme("Ended", -60, 0) + programme("Running", -10, 30) +
            programme("Tomorrow", 25 * 60, 26 * 60) + programme("Inverted", 40, 35) + "</tv>"
        val kept = TvGuideParser.parse(xml, now).getValue("a")
        // Running and Later are kept, in start order. Ended stops exactly at now, Tomorrow starts
        // 25 h ahead and Inverted stops before it starts, and none of these three is kept.
        assertEquals(listOf("Running", "Later"), kept.map { it.title })
        assertTrue(TvGuideParser.nowNext(kept, now)!!.startsWith("Now: Running\nNext "))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = StandIn.start()
    }
}
