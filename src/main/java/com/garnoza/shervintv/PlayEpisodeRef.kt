package com.garnoza.shervintv

internal class PlayEpisodeRef(private val viewModel: com.garnoza.shervintv.MainViewModel) : ((com.garnoza.shervintv.data.ContentItem, com.garnoza.shervintv.data.Episode) -> Unit) {
    /**
     * Forwards item and episode to playEpisode; no validation happens here.
     */
    override fun invoke(item: com.garnoza.shervintv.data.ContentItem, episode: com.garnoza.shervintv.data.Episode) = viewModel.playEpisode(item, episode)
}
