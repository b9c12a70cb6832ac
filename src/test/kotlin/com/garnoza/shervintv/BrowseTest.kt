package com.garnoza.shervintv

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.garnoza.shervintv.data.ContentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

internal val AndroidComposeTestRule<*, out ComponentActivity>.viewModel: MainViewModel
    get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Lets the app's IO work and main-thread delays run until [done] holds (20 s at most). */
internal fun AndroidComposeTestRule<*, *>.waitFor(done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (done()) return
        Thread.sleep(50)
    }
    error("timed out")
}

internal fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class BrowseTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    private fun started() = rule.waitFor { rule.viewModel.items.value.isNotEmpty() && !rule.viewModel.refreshing.value }

    private fun go(destination: Destination) = rule.onAllNodesWithText(destination.label).onFirstClick()

    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirstClick() = get(0).performClick().also { rule.waitForIdle() }

    // Titles of the grid's cards in screen order.
    private fun cardTitles(): List<String> = rule.viewModel.items.value.filter { it.type == ContentType.MOVIE }
        .mapNotNull { item -> rule.onAllNodesWithText(item.title).fetchSemanticsNodes().firstOrNull()?.let { item.title to it.boundsInRoot } }
        .sortedWith(compareBy({ it.second.top }, { -it.second.left })).map { it.first }

    @Test
    fun startOpensHomeAndEachDestinationShowsItsData() {
        started()
        assertTrue(rule.shows("عنوان تازه‌سازی شد", substring = true))
        assertTrue(rule.shows("The Salesman"))
        val expected = mapOf(
            Destination.MOVIES to "A Separation", Destination.SERIES to "Shahrzad", Destination.SHOWS to "Khandevaneh",
            Destination.LIVE to "Manoto", Destination.SEARCH to "دست‌کم دو حرف", Destination.LIST to "فهرست شما خالی است",
            Destination.SETTINGS to "نمکده (N)", Destination.HOME to "The Cow",
        )
        for ((destination, text) in expected) {
            go(destination)
            assertTrue("$destination shows $text", rule.shows(text))
        }
    }

    @Test
    fun aCategoryFiltersTheGridAndShowsItsCount() {
        started()
        go(Destination.MOVIES)
        assertTrue(rule.shows("۴ عنوان"))
        rule.onAllNodesWithText("خانوادگی").onFirstClick()
        assertTrue(rule.shows("۲ عنوان"))
        assertTrue(rule.shows("Children of Heaven"))
        assertFalse(rule.shows("The Salesman"))
    }

    @Test
    fun anOrderChangesTheOrder() {
        started()
        go(Destination.MOVIES)
        rule.onAllNodesWithText("نام عنوان").onFirstClick()
        assertEquals(listOf("A Separation", "Children of Heaven", "The Cow", "The Salesman"), cardTitles())
        rule.onAllNodesWithText("بالاترین امتیاز").onFirstClick()
        assertEquals(listOf("A Separation", "The Salesman", "Children of Heaven", "The Cow"), cardTitles())
    }

    @Test
    fun searchShowsResultsFromTwoCharacters() {
        started()
        go(Destination.SEARCH)
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("Sa")
        rule.waitFor { rule.shows("The Salesman") }
        field.performTextReplacement("S")
        rule.waitFor { rule.shows("دست‌کم دو حرف") }
        assertFalse(rule.shows("The Salesman"))
    }

    @Test
    fun myListShowsTheFavourites() {
        started()
        val item = rule.viewModel.items.value.first { it.title == "Shahrzad" }
        ToggleFavoriteRef(rule.viewModel)(item)
        go(Destination.LIST)
        rule.waitFor { rule.shows("Shahrzad") }
        assertFalse(rule.shows("فهرست شما خالی است"))
    }

    @Test
    fun switchingSourcesRefreshesAndShowsTheOtherSourcesTitles() {
        started()
        go(Destination.SETTINGS)
        rule.onAllNodesWithText("فارسی‌پلکس (F)").onFirstClick()
        rule.onAllNodesWithText("شبکه‌های جهانی (I)").onFirstClick()
        rule.waitFor { rule.viewModel.items.value.any { it.title == "About Elly" } && rule.viewModel.items.value.any { it.title.startsWith("Manoto TV") } }
        go(Destination.MOVIES)
        assertTrue(rule.shows("About Elly"))
        assertFalse(rule.shows("The Salesman"))
        go(Destination.LIVE)
        assertTrue(rule.shows("Manoto TV", substring = true))
    }

    @Test
    fun subtitlesAndAutoplayTogglesFlip() {
        started()
        go(Destination.SETTINGS)
        for ((label, flag) in listOf("زیرنویس" to rule.viewModel.subtitlesEnabled, "پخش خودکار قسمت بعد" to rule.viewModel.autoplayNextEpisode)) {
            val toggle = rule.onNode(hasClickAction() and hasAnySibling(hasText(label)))
            toggle.performClick()
            rule.waitFor { !flag.value }
            rule.onNode(hasText("خاموش") and hasAnySibling(hasText(label))).assertExists()
        }
    }
}
