/*
 * Makes MainViewModel.playSource usable as one callback, so a content item and a chosen
 * PlaybackSource are handed over together, in that order.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.PlaybackSource

internal class PlaySourceRef(private val viewModel: MainViewModel) : ((ContentItem, PlaybackSource) -> Unit) {
    override fun invoke(item: ContentItem, source: PlaybackSource) = viewModel.playSource(item, source)
}
