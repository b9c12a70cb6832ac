package com.garnoza.shervintv

internal class PlayRef(private val viewModel: com.garnoza.shervintv.MainViewModel) : ((com.garnoza.shervintv.data.ContentItem, String) -> Unit) {
    /**
     * Passes the item and chosen value to play without checking either.
     */
    override fun invoke(item: com.garnoza.shervintv.data.ContentItem, value: String) = viewModel.play(item, value)
}
