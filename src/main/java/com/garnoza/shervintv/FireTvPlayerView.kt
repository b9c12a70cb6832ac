/*
 * Extends the Media3 PlayerView so that remote and media keys control playback on a TV device.
 * dispatchKeyEvent intercepts key-down events. Media keys and left/right seek, toggle or stop the
 * attached player and then show the controller. Select, Enter and up/down first reveal a hidden
 * controller. Every other key, and every key-up event, falls through to PlayerView. A controller
 * visibility listener hands focus back to this view once the controls hide, so later key presses
 * keep reaching it.
 */
package com.garnoza.shervintv

import android.content.Context
import android.view.KeyEvent
import android.view.View
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
internal class FireTvPlayerView(context: Context) : PlayerView(context) {
    /** Invoked when the media "next" key is pressed. */
    var onNextEpisode: (() -> Unit)? = null

    /**
     * The view is focusable in both modes so that it can hold key focus, including after touch
     * input.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // Take key focus back once the controller is no longer visible.
        setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (visibility != View.VISIBLE) post { requestFocus() }
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        // This local copy of the player property can be null when no player is attached, so each
        // branch uses safe calls and still consumes the key.
        val player = player

        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                onNextEpisode?.invoke()
                return true
            }

            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                player?.seekBack()
                showController()
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                player?.seekForward()
                showController()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                player?.let { if (it.isPlaying) it.pause() else it.play() }
                showController()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                player?.play()
                showController()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                player?.pause()
                showController()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_STOP -> {
                player?.pause()
                player?.seekTo(0L)
                showController()
                return true
            }

            // These keys are consumed only to reveal the controller. Once the controller is fully
            // visible they fall through, so the controls can handle navigation and clicks.
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (!isControllerFullyVisible) {
                    showController()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
