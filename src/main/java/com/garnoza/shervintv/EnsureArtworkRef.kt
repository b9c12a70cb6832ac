/*
 * Turns MainViewModel.ensureArtwork into a callback taking a ContentItem, which it passes on
 * unchanged.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem

internal class EnsureArtworkRef(private val viewModel: MainViewModel) : ((ContentItem) -> Unit) {
    override fun invoke(item: ContentItem) = viewModel.ensureArtwork(item)
}
