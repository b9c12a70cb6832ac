/*
 * Makes an item key function index-based by applying key to items[index].
 */
package com.garnoza.shervintv

internal class SearchItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
