package com.garnoza.shervintv

internal class SaveProgressRef(private val viewModel: com.garnoza.shervintv.MainViewModel) : ((com.garnoza.shervintv.PlayerRequest, Long, Long) -> Unit) {
    /**
     * Forwards position and duration unchanged to saveProgress; nothing is checked here.
     */
    override fun invoke(request: com.garnoza.shervintv.PlayerRequest, position: Long, duration: Long) = viewModel.saveProgress(request, position, duration)
}
