/*
 * Draws the grid cell for one index of a search result list as a Card, giving it the shared open
 * callback.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.garnoza.shervintv.data.ContentItem

internal class SearchItemsContent(
    private val items: List<Any?>,
    private val open: (ContentItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Each entry at a requested index must be a ContentItem, or this cast throws
        // ClassCastException.
        val item = items[index] as ContentItem
        Card(item, open)
    }
}
