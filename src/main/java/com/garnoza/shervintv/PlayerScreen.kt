/*
 * Plays the view model's current player request in a full-screen media3 player built for that
 * request. Each request gets its own ExoPlayer, starting at the request's resume position, and the
 * DisposableEffect keyed on that player saves its position and releases it when the request
 * changes or the screen leaves. Progress is saved every 30 seconds while playing, when playback
 * ends without an autoplayed next episode, and on dispose. playerScreenAction moves to the next
 * episode at most once per started flag, whether the user asks or the episode ends, and
 * mediaSource picks the HLS, DASH or progressive loader.
 */
package com.garnoza.shervintv

import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.garnoza.shervintv.data.Episode
import com.garnoza.shervintv.data.PlaybackSource
import com.garnoza.shervintv.data.StreamType
import kotlinx.coroutines.delay

/** Plays MainViewModel.player full screen; back stops it, and its progress is saved on the way out. */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(viewModel: MainViewModel) {
    // With no request the screen composes nothing.
    val request = viewModel.player.collectAsState().value ?: return
    val subtitles by viewModel.subtitlesEnabled.collectAsState()
    // The listener is registered once per player; rememberUpdatedState lets it read the current
    // autoplay setting without re-registering.
    val autoplay by rememberUpdatedState(viewModel.autoplayNextEpisode.collectAsState().value)
    val context = LocalContext.current
    val saveProgress = remember(viewModel) { SaveProgressRef(viewModel) }
    // Keyed on the request, so a new request such as the next episode builds a new player while
    // the old one is released by the DisposableEffect below.
    val player = remember(request) {
        ExoPlayer.Builder(context).build().apply {
            setMediaSource(mediaSource(request.source), request.resumePositionMs)
            prepare()
            playWhenReady = true
        }
    }
    // A fresh false flag goes with each request, built together with that request's player.
    val playNext = remember(request) {
        val playEpisode = PlayEpisodeRef(viewModel)
        PlayerScreenAction(request, saveProgress, player, { next: Episode -> playEpisode(request.item, next) }, mutableStateOf(false))
    }
    // Reruns whenever subtitles change; text tracks are disabled while subtitles are off and
    // enabled again when they are turned on.
    LaunchedEffect(player, subtitles) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitles).build()
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only the ended state matters; buffering, ready and idle are ignored.
                if (playbackState != Player.STATE_ENDED) return
                // The next-episode path saves progress itself inside playerScreenAction, so only
                // the other path saves here.
                if (autoplay && request.nextEpisode != null) playNext() else saveProgress(request, player.currentPosition, player.duration)
            }
        }
        player.addListener(listener)
        // Runs when the request changes or the screen leaves; the position is read before release
        // because the released player cannot report it.
        onDispose {
            saveProgress(request, player.currentPosition, player.duration)
            player.release()
        }
    }
    // The loop is cancelled along with this effect when the player changes or the screen leaves
    // composition.
    LaunchedEffect(player) {
        while (true) {
            delay(30_000)
            if (player.isPlaying) saveProgress(request, player.currentPosition, player.duration)
        }
    }
    // Stopping clears the request; the screen then leaves composition and onDispose saves the
    // position.
    BackHandler(onBack = viewModel::stop)
    // The view is created once, focused after it is attached so it receives remote keys, and
    // update reassigns the current player and next-episode callback on every recomposition.
    AndroidView(
        factory = { FireTvPlayerView(it).apply { post { requestFocus() } } },
        modifier = Modifier.fillMaxSize().background(Color.Black),
        update = { view ->
            view.player = player
            view.onNextEpisode = { playNext() }
        }
    )
}

/** Saves the request's position and plays its next episode once; without a next episode it does nothing. */
internal fun playerScreenAction(
    request: PlayerRequest, saveProgress: (PlayerRequest, Long, Long) -> Unit, player: ExoPlayer, playNext: (Episode) -> Unit, started: MutableState<Boolean>,
): Any? {
    // Without a next episode nothing is saved and null is returned.
    val next = request.nextEpisode ?: return null
    // The key and the end of the episode may both ask; the first one plays the next episode.
    if (started.value) return null
    // Set before saving and playing, so a second call arriving during this one already finds it
    // true.
    started.value = true
    saveProgress(request, player.currentPosition, player.duration)
    return playNext(next)
}

/** HLS, DASH or a progressive file by the source's type, fetched with the source's headers. */
@OptIn(UnstableApi::class)
private fun mediaSource(source: PlaybackSource): MediaSource {
    // The source's headers are sent with every request this loader makes, including playlist and
    // segment fetches.
    val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(source.headers)
    val item = MediaItem.fromUri(source.url)
    // Any type other than HLS or DASH is treated as a single progressive file.
    return when (source.type) {
        StreamType.HLS -> HlsMediaSource.Factory(http).createMediaSource(item)
        StreamType.DASH -> DashMediaSource.Factory(http).createMediaSource(item)
        else -> ProgressiveMediaSource.Factory(http).createMediaSource(item)
    }
}
