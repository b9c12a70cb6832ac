/*
 * Forwards a ContentItem to MainViewModel.ensureArtwork, the same way EnsureArtworkRef does.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem

internal class EnsureArtworkRef2(private val viewModel: MainViewModel) : ((ContentItem) -> Unit) {
    override fun invoke(item: ContentItem) = viewModel.ensureArtwork(item)
}
