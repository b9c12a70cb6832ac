/*
 * Maps an index to a key by applying key to items[index].
 */
package com.garnoza.shervintv

private class RowItemKey(
    private val key: (Any?) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
