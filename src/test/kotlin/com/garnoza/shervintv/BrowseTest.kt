/*
 * Drives MainActivity through the AppUnderTest rule on a landscape TV-sized screen. It moves
 * between destinations by clicking their labels and checks on-screen text and MainViewModel state.
 * Every test starts with app.started(). The titles expected here are the ones StandIn serves, so
 * Namakade movies such as The Salesman appear until a test switches source.
 */
package com.garnoza.shervintv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The browse screens through MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class BrowseTest {
    @get:Rule
    val app = AppUnderTest()

    /**
     * Navigation clicks the destination's label as text, so that label must be on screen.
     */
    private fun go(destination: Destination) = app.click(destination.label)

    // The movie titles on screen, in reading order (right to left).
    private fun movieTitles(): List<String> = app.viewModel.items.value.mapNotNull { item ->
        app.nodes().firstOrNull { app.text(it) == item.title }?.let { item.title to it.boundsInRoot }
    }.sortedWith(compareBy({ it.second.top }, { -it.second.left })).map { it.first }

    @Test
    fun startOpensHomeAndEachDestinationShowsItsData() {
        app.started()
        assertTrue(app.shows("عنوان تازه‌سازی شد"))
        assertTrue(app.shows("The Salesman"))
        // mapOf keeps insertion order, so the screens are visited in this order and the loop ends
        // back on HOME. Search and My List expect their empty-state texts because nothing is typed
        // or favourited yet.
        val expected = mapOf(
            Destination.MOVIES to "A Separation", Destination.SERIES to "Shahrzad", Destination.SHOWS to "Khandevaneh",
            Destination.LIVE to "Manoto", Destination.SEARCH to "دست‌کم دو حرف", Destination.LIST to "فهرست شما خالی است",
            Destination.SETTINGS to "نمکده (N)", Destination.HOME to "The Cow",
        )
        for ((destination, text) in expected) {
            go(destination)
            assertTrue("$destination shows $text", app.shows(text))
        }
    }

    @Test
    fun aCategoryFiltersTheGridShowsItsCountAndOpensAnItem() {
        app.started()
        go(Destination.MOVIES)
        assertTrue(app.shows("۴ عنوان"))
        app.click("خانوادگی")
        assertTrue(app.shows("۲ عنوان"))
        assertFalse(app.shows("The Salesman"))
        app.click("Children of Heaven")
        assertEquals("Children of Heaven", app.viewModel.selected.value?.title)
    }

    @Test
    fun anOrderChangesTheOrder() {
        app.started()
        go(Destination.MOVIES)
        app.click("نام عنوان")
        // The first order is alphabetical, and reading positions from the screen checks the grid's
        // layout, not only the item list.
        assertEquals(listOf("A Separation", "Children of Heaven", "The Cow", "The Salesman"), movieTitles())
        app.click("بالاترین امتیاز")
        assertEquals(listOf("A Separation", "The Salesman", "Children of Heaven", "The Cow"), movieTitles())
    }

    @Test
    fun searchShowsResultsFromTwoCharacters() {
        app.started()
        go(Destination.SEARCH)
        app.type("Sa")
        // waitFor polls because results follow the typing. One character brings back the
        // two-character hint and hides the results.
        app.waitFor { app.shows("The Salesman") }
        app.type("S")
        app.waitFor { app.shows("دست‌کم دو حرف") }
        assertFalse(app.shows("The Salesman"))
    }

    @Test
    fun myListShowsTheFavourites() {
        app.started()
        ToggleFavoriteRef(app.viewModel)(app.viewModel.items.value.first { it.title == "Shahrzad" })
        go(Destination.LIST)
        app.waitFor { app.shows("Shahrzad") }
        assertFalse(app.shows("فهرست شما خالی است"))
    }

    @Test
    fun switchingSourcesRefreshesAndShowsTheOtherSourcesTitles() {
        app.started()
        go(Destination.SETTINGS)
        app.click("فارسی‌پلکس (F)")
        // Each source change starts a refresh, and waiting for it to end after each click keeps
        // the two refreshes apart before the grids are checked.
        app.waitFor { !app.viewModel.refreshing.value }
        app.click("شبکه‌های جهانی (I)")
        app.waitFor { !app.viewModel.refreshing.value }
        go(Destination.MOVIES)
        assertTrue(app.shows("About Elly"))
        assertFalse(app.shows("The Salesman"))
        go(Destination.LIVE)
        assertTrue(app.shows("Manoto TV"))
    }

    @Test
    fun subtitlesAndAutoplayTogglesFlip() {
        app.started()
        go(Destination.SETTINGS)
        // Subtitles come first, autoplay next; both start on.
        for (flag in listOf(app.viewModel.subtitlesEnabled, app.viewModel.autoplayNextEpisode)) {
            // Subtitles' label comes first, so once it flips, the first remaining label is
            // autoplay's and the same text can be clicked twice.
            app.click("روشن")
            app.waitFor { !flag.value }
        }
        assertEquals(2, app.nodes().count { app.text(it) == "خاموش" })
    }
}
