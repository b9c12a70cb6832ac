/*
 * Drives the detail and player screens of MainActivity against StandIn, and separately tests
 * FireTvPlayerView's key handling. The helpers chain together: open starts the app, clicks through
 * to a title and waits for its details, and click waits for a text before pressing it. playing
 * waits until the FireTvPlayerView found in the window has a ready player, then returns the view
 * model's PlayerRequest. Tests compare that request, StandIn's request log or the saved watch
 * records with what the screen was asked to do.
 */
package com.garnoza.shervintv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URI

/** The detail and player screens through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class DetailTest {
    @get:Rule
    val app = AppUnderTest()
    private val viewModel get() = app.viewModel

    /**
     * Waits for the text first because screens fill in after loading.
     */
    private fun click(text: String) {
        app.waitFor { app.shows(text) }
        app.click(text)
    }

    // Opens the title through its card once the start-up refresh is done, and waits for its page.
    private fun open(title: String, destination: Destination = Destination.HOME) {
        app.started()
        click(destination.label)
        click(title)
        // Waiting on detailLoading as well means seasons and the play action are in place before
        // the next click.
        app.waitFor { viewModel.selected.value?.title == title && !viewModel.detailLoading.value }
    }

    // The request once its player is ready: a player error fails at once, and a player that never gets ready times out.
    private fun playing(): PlayerRequest {
        app.waitFor {
            val player = viewModel.player.value?.let { playerView()?.player }
            assertNull(player?.playerError)
            player?.playbackState == Player.STATE_READY
        }
        return viewModel.player.value!!
    }

    private fun back() {
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor { true }
    }

    /**
     * Walks the window breadth-first, with each step replacing a level with all children of its
     * ViewGroups. ifEmpty ends the sequence on an empty level, and flatten yields every view so
     * the first FireTvPlayerView, or null, is found.
     */
    private fun playerView(): FireTvPlayerView? = generateSequence(listOf<View>(app.activity.window.decorView)) { views ->
        views.flatMap { view -> (view as? ViewGroup)?.let { group -> List(group.childCount, group::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<FireTvPlayerView>().firstOrNull()

    @Test
    fun aSeriesShowsItsSeasonsAndAnotherSeasonsEpisodes() {
        open("Shahrzad")
        // Waits for the season tabs and episode list before picking season 2.
        app.waitFor { app.shows("فصل ۲") && app.shows("قسمت ۳") }
        assertTrue(app.shows("فصل ۱"))
        click("فصل ۲")
        click("قسمت ۲")
        // Season 2, episode 2 chosen on the page must reach the player as season 2, episode 2.
        assertEquals(2 to 2, playing().let { it.season to it.episodeNumber })
    }

    @Test
    fun anEpisodePlaysTheStandInsStreamWithTheSourcesHeaders() {
        open("Shahrzad")
        click("قسمت ۲")
        val request = playing()
        val path = URI(request.source.url).path
        // The player fetches the stream itself, so the test waits until StandIn has logged that
        // path.
        app.waitFor { StandIn.requests().any { it["path"] == path } }
        @Suppress("UNCHECKED_CAST")
        val headers = StandIn.requests().last { it["path"] == path }["headers"] as Map<String, Any?>
        for (name in listOf("Referer", "User-Agent")) {
            // Logged header names are matched ignoring case, and each value must equal the header
            // the source asked for.
            assertEquals(name, request.source.headers.getValue(name), headers.entries.first { it.key.equals(name, true) }.value)
        }
    }

    @Test
    fun leavingSavesThePositionForContinueWatchingAndResumesThere() {
        open("Shahrzad")
        click("قسمت ۲")
        playing()
        // Pausing first holds the position at 4000 ms until leaving saves it.
        playerView()!!.player!!.run { pause(); seekTo(4_000) }
        back()
        app.waitFor { viewModel.player.value == null && viewModel.watchRecords.value.any { it.positionMs == 4_000L } }
        back()
        app.waitFor { app.shows("ادامه\u0654 تماشا") }
        click("Shahrzad")
        app.waitFor { !viewModel.detailLoading.value }
        click("پخش")
        val request = playing()
        // Playing from the page picks up the saved episode, season 1 episode 2, at 4000 ms.
        assertEquals(Triple(1, 2, 4_000L), Triple(request.season, request.episodeNumber, request.resumePositionMs))
    }

    @Test
    fun theMediaNextKeyPlaysTheFollowingEpisode() {
        open("Shahrzad")
        click("قسمت ۳")
        playing()
        // Episode 3 is the last of season 1's three, so the next key moves to season 2, episode 1.
        playerView()!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        app.waitFor { viewModel.player.value?.season == 2 }
        assertEquals(1, viewModel.player.value!!.episodeNumber)
    }

    @Test
    fun anEpisodeThatEndsStartsTheNextOneWithAutoplayAndElseKeepsItsEnd() {
        open("Shahrzad")
        click("قسمت ۲")
        playing()
        // With autoplay on, episode 2 runs to its end and episode 3 starts by itself.
        app.waitFor { viewModel.player.value?.episodeNumber == 3 }
        viewModel.setAutoplayNextEpisode(false)
        val request = playing()
        // With autoplay off, episode 3's record reaches its duration, the player stays ended and
        // the request still names season 1, episode 3.
        app.waitFor { viewModel.watchRecords.value.any { it.playbackId == request.playbackId && it.positionMs > 0 && it.positionMs == it.durationMs } }
        assertEquals(Player.STATE_ENDED, playerView()!!.player!!.playbackState)
        assertEquals(1 to 3, viewModel.player.value!!.let { it.season to it.episodeNumber })
    }

    @Test
    fun aFarsiPlexMoviePlaysItsMp4FromItsPage() {
        app.started()
        click(Destination.SETTINGS.label)
        click("فارسی‌پلکس (F)")
        app.waitFor { !viewModel.refreshing.value }
        open("About Elly", Destination.MOVIES)
        click("پخش")
        val request = playing()
        assertEquals("About Elly", request.item.title)
        assertTrue(URI(request.source.url).path.endsWith(".mp4"))
    }

    @Test
    fun aChannelListsItsLiveSourcesAndPlaysTheChosenOne() {
        open("Manoto", Destination.LIVE)
        app.waitFor { viewModel.liveSources.value.size == 2 }
        click("منبع ۲")
        click("پخش")
        assertEquals(viewModel.liveSources.value[1], playing().source)
    }

    @Test
    fun aTitleWhosePageFailsShowsTheFailure() {
        app.started()
        StandIn.stop()
        // The server is restarted in finally so later tests in this JVM still reach it.
        try {
            click("The Cow")
            app.waitFor { app.shows("جزئیات این عنوان دریافت نشد") }
        } finally {
            StandIn.start()
        }
    }

    @Test
    fun theFavouriteToggledHereShowsInMyList() {
        open("Paytakht")
        click("افزودن به فهرست من")
        app.waitFor { app.shows("حذف از فهرست من") }
        back()
        click(Destination.LIST.label)
        app.waitFor { app.shows("Paytakht") }
    }
}

/** FireTvPlayerView's keys, on the view with a player that records what it is asked. */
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
        // Each press idles the main looper so work the view posts runs before the next check.
        fun press(key: Int) = view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)).also { shadowOf(android.os.Looper.getMainLooper()).idle() }
        view.hideController()
        // With the controller hidden, the first centre press is consumed only to show it and
        // reaches no player method.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(calls.isEmpty() && view.isControllerFullyVisible)
        for (key in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT)) {
            assertTrue(press(key))
        }
        // Right seeks forward, left seeks back, play/pause plays, stop pauses and then seeks to 0,
        // and next calls onNextEpisode.
        assertEquals(listOf("forward", "back", "play", "pause", "seek 0", "next"), calls)
        exo.release()
    }
}
