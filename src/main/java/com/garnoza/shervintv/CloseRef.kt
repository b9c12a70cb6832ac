/*
 * Wraps MainViewModel.close as a no-argument callback that forwards each call.
 */
package com.garnoza.shervintv

internal class CloseRef(private val viewModel: MainViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.close()
}
