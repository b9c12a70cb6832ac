package com.garnoza.shervintv

internal class EnsureArtworkRef2(private val viewModel: com.garnoza.shervintv.MainViewModel) : ((com.garnoza.shervintv.data.ContentItem) -> Unit) {
    /**
     * Behaves exactly like EnsureArtworkRef: forwards the item to ensureArtwork.
     */
    override fun invoke(item: com.garnoza.shervintv.data.ContentItem) = viewModel.ensureArtwork(item)
}
