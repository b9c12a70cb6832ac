/*
 * Another callback that hands a ContentItem straight to MainViewModel.ensureArtwork, like
 * EnsureArtworkRef.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem

internal class EnsureArtworkRef3(private val viewModel: MainViewModel) : ((ContentItem) -> Unit) {
    override fun invoke(item: ContentItem) = viewModel.ensureArtwork(item)
}
