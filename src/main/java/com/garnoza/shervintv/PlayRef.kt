/*
 * Wraps MainViewModel.play as a callback taking a ContentItem and a String, both forwarded
 * unchanged.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem

internal class PlayRef(private val viewModel: MainViewModel) : ((ContentItem, String) -> Unit) {
    override fun invoke(item: ContentItem, value: String) = viewModel.play(item, value)
}
