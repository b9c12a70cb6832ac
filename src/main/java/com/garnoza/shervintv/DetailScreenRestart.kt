/*
 * Holds the fourteen arguments of one detail screen call, so that a later call with only a
 * Composer and an int can run detailScreenRestart again with exactly those values.
 */
package com.garnoza.shervintv

import androidx.compose.runtime.Composer
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.Episode
import com.garnoza.shervintv.data.PlaybackSource
import com.garnoza.shervintv.data.Season

// Re-runs the screen with its captured arguments when recomposition is requested
class DetailScreenRestart(
    val item: ContentItem,
    val seasons: List<Season>,
    val liveSources: List<PlaybackSource>,
    val loading: Boolean,
    val close: () -> Unit,
    val play: (ContentItem, String) -> Unit,
    val playEpisode: (ContentItem, Episode) -> Unit,
    val toggleFavorite: (ContentItem) -> Unit,
    val playSource: (ContentItem, PlaybackSource) -> Unit,
    val favorite: Boolean,
    val failed: Boolean,
    val resume: () -> Unit,
    val flags: Int,
    val defaultMask: Int,
) : (Composer, Int) -> Any? {
    /**
     * Only composer and changed differ between calls. The fourteen fields are passed in their
     * declaration order, and whatever detailScreenRestart returns is handed back unchanged.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = detailScreenRestart(
        item, seasons, liveSources, loading, close, play, playEpisode, toggleFavorite, playSource,
        favorite, failed, resume, flags, defaultMask, composer, changed
    )
}
