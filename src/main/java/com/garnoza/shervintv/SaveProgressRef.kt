/*
 * Forwards a PlayerRequest with two Long values to MainViewModel.saveProgress; the order is
 * position first, then duration.
 */
package com.garnoza.shervintv

internal class SaveProgressRef(private val viewModel: MainViewModel) : ((PlayerRequest, Long, Long) -> Unit) {
    override fun invoke(request: PlayerRequest, position: Long, duration: Long) = viewModel.saveProgress(request, position, duration)
}
