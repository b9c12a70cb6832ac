/*
 * Holds a player request, a progress saver, an ExoPlayer, a next-episode callback and a started
 * flag. Calling it with no arguments hands all five to playerScreenAction and returns that result.
 */
package com.garnoza.shervintv

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.garnoza.shervintv.data.Episode

class PlayerScreenAction(
    val request: PlayerRequest,
    val saveProgress: (PlayerRequest, Long, Long) -> Unit,
    val player: ExoPlayer,
    val playNext: (Episode) -> Unit,
    val started: MutableState<Boolean>,
) : () -> Any? {
    override fun invoke(): Any? = playerScreenAction(request, saveProgress, player, playNext, started)
}
