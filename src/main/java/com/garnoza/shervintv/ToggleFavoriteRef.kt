/*
 * Forwards a ContentItem to MainViewModel.toggleFavorite so the toggle can run from a plain
 * callback.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem

internal class ToggleFavoriteRef(private val viewModel: MainViewModel) : ((ContentItem) -> Unit) {
    override fun invoke(item: ContentItem) = viewModel.toggleFavorite(item)
}
