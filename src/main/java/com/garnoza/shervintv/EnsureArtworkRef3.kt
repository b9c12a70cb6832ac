package com.garnoza.shervintv

internal class EnsureArtworkRef3(private val viewModel: com.garnoza.shervintv.MainViewModel) : ((com.garnoza.shervintv.data.ContentItem) -> Unit) {
    /**
     * Same forwarding to ensureArtwork as the other two artwork wrappers.
     */
    override fun invoke(item: com.garnoza.shervintv.data.ContentItem) = viewModel.ensureArtwork(item)
}
