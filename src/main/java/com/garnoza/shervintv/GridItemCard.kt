/*
 * Draws the grid cell at an index by passing that content item and the open callback to Card.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.garnoza.shervintv.data.ContentItem

internal class GridItemCard(
    private val items: List<ContentItem>,
    private val open: (ContentItem) -> Unit,
    private val restoreId: String?
) {
    @Composable
    operator fun invoke(receiver: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The third argument is true only for the item whose id equals restoreId.
        Card(
            item,
            open,
            item.id == restoreId
        )
    }
}
