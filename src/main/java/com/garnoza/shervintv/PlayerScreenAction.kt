package com.garnoza.shervintv

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenAction(
    val request: PlayerRequest,
    val handler: Function3<*, *, *, *>,
    val player: ExoPlayer,
    val callback: Function1<*, *>,
    val state: MutableState<*>,
) : () -> Any? {
    /**
     * Forwards the captured arguments unchanged to playerScreenAction on every call.
     */
    override fun invoke(): Any? = playerScreenAction(request, handler, player, callback, state)
}
