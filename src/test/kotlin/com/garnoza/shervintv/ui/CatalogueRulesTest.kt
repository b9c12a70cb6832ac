/*
 * Checks the pure rules behind catalogue grids, search and episode playback: genre filtering, the
 * three sort orders, Persian labels, search normalization, and episode lookup, succession and
 * playback keys.
 */
package com.garnoza.shervintv.ui

import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.ContentType
import com.garnoza.shervintv.data.Episode
import com.garnoza.shervintv.data.episodePlaybackId
import com.garnoza.shervintv.data.findEpisode
import com.garnoza.shervintv.data.followingEpisode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that the grids, search and episode playback rest on. */
class CatalogueRulesTest {
    private fun item(id: String, genre: String?, rating: String?, at: Long) =
        ContentItem(id, ContentType.MOVIE, id, pageUrl = "https://x/$id", genre = genre, rating = rating, updatedAt = at)

    @Test
    fun categoriesMatchByLabelAndOrdersSort() {
        val items = listOf(item("a", "Drama, Sci-Fi", "7.5 / 10", 1), item("b", "Comedy", null, 3), item("c", "drama", "4.8 / 5", 2))
        // Matching ignores case and accepts the Persian label, so both drama items pass.
        assertEquals(listOf("a", "c"), filterCatalogue(items, "درام", CatalogueOrder.TITLE).map { it.id })
        assertEquals(listOf("a"), filterCatalogue(items, "sci-fi", CatalogueOrder.RECENT).map { it.id })
        // RECENT puts the newest updatedAt first: 3, 2, 1.
        assertEquals(listOf("b", "c", "a"), filterCatalogue(items, "All", CatalogueOrder.RECENT).map { it.id })
        // Ratings compare by their leading number whatever the scale, so 7.5 / 10 beats 4.8 / 5,
        // and b, which has no rating, comes last.
        assertEquals(listOf("a", "c", "b"), filterCatalogue(items, "All", CatalogueOrder.RATING).map { it.id })
        // Only the spaced hyphen splits genres; the hyphen inside Sci-Fi stays.
        assertEquals("درام · علمی‌تخیلی", categoryLabel("Drama - Sci-Fi"))
    }

    @Test
    fun searchTextIsNormalized() {
        assertEquals("علی کریمی", "  علي\u200Cكريمی ".normalizeSearch())
    }

    @Test
    fun episodesAreFoundFollowedAndKeyedPerPage() {
        val shared = "https://x/ep-shared"
        val episodes = listOf(
            Episode("1", "s", 1, 1, "1", "https://x/ep1"),
            Episode("2", "s", 1, 2, "2", shared),
            Episode("3", "s", 2, 1, "3", shared),
        )
        assertEquals("2", episodes.findEpisode(shared)?.id)
        // Episodes 2 and 3 share a page, so the URL alone gives the first of them and the season
        // picks the other.
        assertEquals("3", episodes.findEpisode(shared, season = 2)?.id)
        assertNull(episodes.findEpisode("https://x/ep1", number = 2))
        assertEquals("3", episodes.followingEpisode(episodes[1])?.id)
        assertNull(episodes.followingEpisode(episodes[2]))
        assertEquals("base", "base".episodePlaybackId(episodes[0], episodes))
        // Episode 3 shares its page with episode 2, so its key gains a season and episode suffix.
        assertEquals("base:season:2:episode:1", "base".episodePlaybackId(episodes[2], episodes))
    }
}
