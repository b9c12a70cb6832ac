package com.garnoza.shervintv

internal class EnsureArtworkRef(private val viewModel: com.garnoza.shervintv.MainViewModel) : ((com.garnoza.shervintv.data.ContentItem) -> Unit) {
    /**
     * Forwards the item to ensureArtwork on the held view model.
     */
    override fun invoke(item: com.garnoza.shervintv.data.ContentItem) = viewModel.ensureArtwork(item)
}
