package com.garnoza.shervintv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class SearchItemsContent(
    private val items: List<Any?>,
    private val open: (com.garnoza.shervintv.data.ContentItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every element of items must be a ContentItem; any other element throws
        // ClassCastException here.
        val item = items[index] as com.garnoza.shervintv.data.ContentItem
        Card(item, open)
    }
}
