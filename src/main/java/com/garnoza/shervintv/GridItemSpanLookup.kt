/*
 * Turns an item-based span lambda with a LazyGridItemSpanScope receiver into a two-argument
 * function of scope and index.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.garnoza.shervintv.data.ContentItem

private class GridItemSpanLookup(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<ContentItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(receiver: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope is passed as the first argument of the extension lambda, followed by the item.
        return span(receiver, items[index])
    }
}
