package com.garnoza.shervintv

internal class ToggleFavoriteRef(private val viewModel: com.garnoza.shervintv.MainViewModel) : ((com.garnoza.shervintv.data.ContentItem) -> Unit) {
    /**
     * Each call forwards the item to toggleFavorite; no state is kept here.
     */
    override fun invoke(item: com.garnoza.shervintv.data.ContentItem) = viewModel.toggleFavorite(item)
}
