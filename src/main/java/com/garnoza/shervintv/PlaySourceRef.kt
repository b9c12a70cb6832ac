package com.garnoza.shervintv

internal class PlaySourceRef(private val viewModel: com.garnoza.shervintv.MainViewModel) : ((com.garnoza.shervintv.data.ContentItem, com.garnoza.shervintv.data.PlaybackSource) -> Unit) {
    /**
     * Forwards item and source to playSource with no checks here.
     */
    override fun invoke(item: com.garnoza.shervintv.data.ContentItem, source: com.garnoza.shervintv.data.PlaybackSource) = viewModel.playSource(item, source)
}
