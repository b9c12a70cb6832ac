package com.garnoza.shervintv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class DetailTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    private val viewModel get() = rule.viewModel

    private fun click(text: String, substring: Boolean = false) {
        rule.waitFor { rule.shows(text, substring) }
        rule.onAllNodesWithText(text, substring)[0].performClick()
        rule.waitForIdle()
    }

    // Opens the title through its card once the start-up refresh is done, and waits for its page.
    private fun open(title: String) {
        rule.waitFor { viewModel.items.value.any { it.title == title } && !viewModel.refreshing.value }
        click(title)
        rule.waitFor { viewModel.selected.value?.title == title && !viewModel.detailLoading.value }
    }

    private fun playing() = rule.waitFor { viewModel.player.value != null }.let { viewModel.player.value!! }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }.also { rule.waitForIdle() }

    private fun playerView(): FireTvPlayerView = generateSequence(listOf<View>(rule.activity.window.decorView)) { views ->
        views.flatMap { view -> (view as? ViewGroup)?.let { group -> List(group.childCount, group::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<FireTvPlayerView>().first()

    @Test
    fun aSeriesShowsItsSeasonsAndAnotherSeasonsEpisodes() {
        open("Shahrzad")
        assertTrue(rule.shows("فصل ۱") && rule.shows("فصل ۲"))
        assertTrue(rule.shows("قسمت ۳") && !rule.shows("قسمت ۴"))
        click("فصل ۲")
        assertTrue(rule.shows("قسمت ۴"))
    }

    @Test
    fun anEpisodePlaysTheStandInsStreamWithTheSourcesHeaders() {
        open("Shahrzad")
        click("فصل ۲")
        click("قسمت ۲")
        val request = playing()
        assertEquals(2 to 2, request.season to request.episodeNumber)
        val path = URI(request.source.url).path
        rule.waitFor { StandIn.requests().any { it["path"] == path } }
        @Suppress("UNCHECKED_CAST")
        val headers = StandIn.requests().last { it["path"] == path }["headers"] as Map<String, Any?>
        for ((name, value) in request.source.headers) assertEquals(name, value, headers.entries.first { it.key.equals(name, true) }.value)
    }

    @Test
    fun leavingSavesThePositionForContinueWatchingAndResumesThere() {
        open("Shahrzad")
        click("قسمت ۲")
        playing()
        rule.runOnUiThread { playerView().player!!.seekTo(4_000) }
        back()
        rule.waitFor { viewModel.player.value == null && viewModel.watchRecords.value.any { it.positionMs == 4_000L } }
        back()
        rule.waitFor { rule.shows("ادامه\u0654 تماشا") }
        click("Shahrzad")
        rule.waitFor { !viewModel.detailLoading.value }
        click("پخش")
        val request = playing()
        assertEquals(listOf(1, 2, 4_000L), listOf(request.season, request.episodeNumber, request.resumePositionMs))
    }

    @Test
    fun theMediaNextKeyPlaysTheFollowingEpisode() {
        open("Shahrzad")
        click("قسمت ۳")
        playing()
        rule.runOnUiThread { playerView().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)) }
        rule.waitFor { viewModel.player.value?.season == 2 }
        assertEquals(1, viewModel.player.value!!.episodeNumber)
    }

    @Test
    fun aMoviePlaysFromItsPage() {
        open("The Salesman")
        click("پخش")
        val request = playing()
        assertEquals("The Salesman", request.item.title)
        rule.waitFor { StandIn.requests().any { it["path"] == URI(request.source.url).path } }
    }

    @Test
    fun aChannelListsItsLiveSourcesAndPlaysTheChosenOne() {
        open("Manoto")
        rule.waitFor { viewModel.liveSources.value.size == 2 }
        click("منبع ۲", substring = true)
        click("پخش")
        assertEquals(viewModel.liveSources.value[1], playing().source)
    }

    @Test
    fun aTitleWhosePageFailsShowsTheFailure() {
        rule.waitFor { viewModel.items.value.isNotEmpty() && !viewModel.refreshing.value }
        StandIn.stop()
        try {
            click("The Cow")
            rule.waitFor { rule.shows("جزئیات این عنوان دریافت نشد") }
        } finally {
            StandIn.start()
        }
    }

    @Test
    fun theFavouriteToggledHereShowsInMyList() {
        open("Paytakht")
        click("افزودن به فهرست من")
        rule.waitFor { rule.shows("حذف از فهرست من") }
        back()
        click(Destination.LIST.label)
        rule.waitFor { rule.shows("Paytakht") }
    }
}

@RunWith(RobolectricTestRunner::class)
class FireTvPlayerViewKeysTest {
    @Test
    fun keysSeekPlayStopAndNextAndTheFirstPressOnlyShowsTheController() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val calls = mutableListOf<String>()
        val exo = ExoPlayer.Builder(context).build()
        val player = object : ForwardingPlayer(exo) {
            override fun seekBack() { calls += "back" }
            override fun seekForward() { calls += "forward" }
            override fun play() { calls += "play" }
            override fun pause() { calls += "pause" }
            override fun seekTo(positionMs: Long) { calls += "seek $positionMs" }
        }
        val view = FireTvPlayerView(context).apply { this.player = player; onNextEpisode = { calls += "next" } }
        fun press(key: Int) = view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)).also { shadowOf(android.os.Looper.getMainLooper()).idle() }
        view.hideController()
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(calls.isEmpty() && view.isControllerFullyVisible)
        for (key in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT)) {
            assertTrue(press(key))
        }
        assertEquals(listOf("forward", "back", "play", "pause", "seek 0", "next"), calls)
        exo.release()
    }
}
