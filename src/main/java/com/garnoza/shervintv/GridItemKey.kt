/*
 * Turns an item-based key function into an index-based one by looking up items[index].
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem

internal class GridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ContentItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
