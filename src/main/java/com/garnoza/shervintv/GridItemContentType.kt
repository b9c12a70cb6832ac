/*
 * Turns an item-based contentType function into the index-based form by looking up items[index].
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem

internal class GridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ContentItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
