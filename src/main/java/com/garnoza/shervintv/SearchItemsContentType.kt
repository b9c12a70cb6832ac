/*
 * Gives the content type for a grid index by passing the item at that index to contentType.
 */
package com.garnoza.shervintv

internal class SearchItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
