/*
 * Adapts a span function that takes a string into the grid's span lambda that takes an index. It
 * looks the string up in items and passes the span scope through unchanged.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class Items156Span(private val span: (LazyGridItemSpanScope, String) -> GridItemSpan, private val items: List<String>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(spanScope, items[index])
}
