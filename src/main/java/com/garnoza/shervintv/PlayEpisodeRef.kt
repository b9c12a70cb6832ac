/*
 * Exposes MainViewModel.playEpisode as a two-argument callback, passing the content item and then
 * the chosen episode straight through.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.Episode

internal class PlayEpisodeRef(private val viewModel: MainViewModel) : ((ContentItem, Episode) -> Unit) {
    override fun invoke(item: ContentItem, episode: Episode) = viewModel.playEpisode(item, episode)
}
