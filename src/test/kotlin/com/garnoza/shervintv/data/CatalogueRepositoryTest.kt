/*
 * Exercises CatalogueRepository as GarnozaApplication builds it, with its Room database and
 * DataStore, against StandIn. Each test clears preferences first, so Namakade is the on-demand
 * source. Most tests then refresh and wait on the repository's flows through await. Catalogue rows
 * and source choices are stored, so a second CatalogueRepository over the same application checks
 * that they outlive the first.
 */
package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.garnoza.shervintv.GarnozaApplication
import com.garnoza.shervintv.StandIn
import com.garnoza.shervintv.ui.continueWatching
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs through CatalogueRepository as the app builds it: real Room and DataStore, the stand-in sites. */
@RunWith(RobolectricTestRunner::class)
class CatalogueRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<GarnozaApplication>()
    private val repo get() = app.repository

    /**
     * first(test) suspends until an emission matches. withTimeout turns a value that never comes
     * into a TimeoutCancellationException after 20 s instead of a hung test.
     */
    private fun <T> Flow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { first(test) } }

    @Before
    fun setUp() = runBlocking {
        StandIn.start()
        // The preferences file is one per process, so each test starts from no choices.
        app.dataStore.edit { it.clear() }
        // The trailing Unit makes setUp return Unit, because JUnit only runs void @Before methods
        // and edit's result would otherwise be the block's value.
        Unit
    }

    @Test
    fun refreshStoresTheCatalogueAndItSurvivesANewRepository() = runBlocking {
        val count = repo.refresh().getOrThrow()
        assertTrue(count > 0)
        // Waits until every ContentType has at least one item, then checks that non-live items
        // come from Namakade, the source when nothing is saved.
        val shown = repo.catalogue.await { list -> ContentType.entries.all { type -> list.any { it.type == type } } }
        assertTrue(shown.filter { it.type != ContentType.LIVE }.all { it.providerId == OnDemandProvider.NAMAKADE.id })
        assertTrue(repo.lastRefresh.first() > 0)
        // A fresh repository must read back the same ids from the database without refreshing.
        val reopened = CatalogueRepository(app).catalogue.await { it.isNotEmpty() }
        assertEquals(shown.map { it.id }.toSet(), reopened.map { it.id }.toSet())
    }

    @Test
    fun aFailedFetchIsAnErrorAndNotAnEmptyCatalogueThatClearsTheStoredOne() = runBlocking {
        StandIn.stop()
        try {
            // With the server down, onDemand must throw rather than return an empty list.
            assertTrue(runCatching { onDemand(ContentType.MOVIE, OnDemandProvider.NAMAKADE, NamakadeProvider(defaultHttpClient())) }.isFailure)
        } finally {
            StandIn.start()
        }
    }

    @Test
    fun searchMatchesNormalizedTitlesTheDatabaseAndTheRemoteSite() = runBlocking {
        repo.refresh().getOrThrow()
        val movie = repo.catalogue.await { list -> list.any { it.type == ContentType.MOVIE } }.first { it.type == ContentType.MOVIE }
        // Upper case and doubled spaces only match through the normalized in-memory pass.
        val spaced = movie.title.uppercase().replace(" ", "  ")
        assertTrue(repo.search(spaced).any { it.id == movie.id })
        // A genre like "Drama - Family" gives "Drama", the first piece before a comma or hyphen.
        val genre = movie.genre!!.split(",", "-").first().trim()
        assertTrue(repo.search(genre).isNotEmpty())
        // A nonsense word finds nothing, and a single letter is below the two-character minimum,
        // so both return empty.
        assertTrue(repo.search("zqxjkv").isEmpty())
        assertTrue(repo.search("a").isEmpty())
    }

    @Test
    fun favouriteTogglesOnAndOffAndShowsInMyList() = runBlocking {
        repo.refresh().getOrThrow()
        val item = repo.catalogue.await { it.isNotEmpty() }.first()
        repo.toggleFavorite(item.id)
        // Toggling adds the id to myList and favoriteIds, and toggling again empties myList.
        assertEquals(listOf(item.id), repo.myList.await { it.isNotEmpty() }.map { it.id })
        repo.favoriteIds.await { item.id in it }
        repo.toggleFavorite(item.id)
        repo.myList.await { it.isEmpty() }
        Unit
    }

    @Test
    fun watchProgressCountsAsDoneAt92PercentAndUnfinishedOnesContinue() = runBlocking {
        repo.refresh().getOrThrow()
        val (done, open) = repo.catalogue.await { list -> list.count { it.type == ContentType.MOVIE } >= 2 }
            .filter { it.type == ContentType.MOVIE }
        // 92,000 of 100,000 ms is 92 %, which marks the record completed and stores the full
        // 100,000 as its position. The record at 30,000 stays open.
        repo.saveWatchProgress(done.id, done.id, null, null, null, 92_000, 100_000)
        repo.saveWatchProgress(open.id, open.id, null, null, null, 30_000, 100_000)
        // Negative positions write nothing.
        repo.saveWatchProgress(open.id, open.id, null, null, null, -1, 100_000)
        // There are two records, not three, because the -1 position was not written.
        val records = repo.watchRecords.await { it.size == 2 }
        val finished = records.first { it.contentId == done.id }
        assertTrue(finished.completed)
        assertEquals(100_000, finished.positionMs)
        // continueWatching keeps only unfinished records and pairs each item with its record.
        assertEquals(listOf(open.id), continueWatching(repo.catalogue.value, records).map { it.first.id })
        assertEquals(30_000, continueWatching(repo.catalogue.value, records).single().second.positionMs)
        // Without a duration nothing is ever complete.
        repo.saveWatchProgress(done.id, "other", null, null, null, 5_000, 0)
        assertFalse(repo.watchRecords.await { list -> list.any { it.playbackId == "other" } }.first { it.playbackId == "other" }.completed)
    }

    @Test
    fun switchingSourcesChangesTheCatalogueAndIsRemembered() = runBlocking {
        repo.refresh().getOrThrow()
        // Switching the on-demand source replaces the non-live items, while setLiveProvider
        // returns a positive count and swaps the live items.
        repo.setContentProvider(OnDemandProvider.FARSIPLEX)
        repo.catalogue.await { list -> list.isNotEmpty() && list.filter { it.type != ContentType.LIVE }.all { it.providerId == OnDemandProvider.FARSIPLEX.id } }
        assertTrue(repo.setLiveProvider(LiveProvider.IPTV_ORG) > 0)
        repo.catalogue.await { list -> list.any { it.type == ContentType.LIVE } && list.filter { it.type == ContentType.LIVE }.all { it.providerId == LiveProvider.IPTV_ORG.id } }
        // The new repository reads both choices back from storage.
        val again = CatalogueRepository(app)
        assertEquals(OnDemandProvider.FARSIPLEX, again.selectedProvider.await { it == OnDemandProvider.FARSIPLEX })
        assertEquals(LiveProvider.IPTV_ORG, again.selectedLiveProvider.await { it == LiveProvider.IPTV_ORG })
    }

    @Test
    fun aRefreshMarksANewlySeenEpisode() = runBlocking {
        repo.refresh().getOrThrow()
        val series = repo.catalogue.await { list -> list.any { it.type == ContentType.SERIES && it.latestEpisodeNumber != null } }
            .first { it.type == ContentType.SERIES && it.latestEpisodeNumber != null }
        assertNull(series.newEpisodeAt)
        // The cached copy pretends to have seen one episode less than the site now lists.
        repo.db.catalogue().upsert(listOf(series.copy(latestEpisodeNumber = series.latestEpisodeNumber!! - 1, latestSeason = null)))
        // The refresh then finds one episode more than the stored row and sets newEpisodeAt on it.
        repo.refresh().getOrThrow()
        assertNotNull(repo.db.catalogue().get(series.id)!!.newEpisodeAt)
    }
}
