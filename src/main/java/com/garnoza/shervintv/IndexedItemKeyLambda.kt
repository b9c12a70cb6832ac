package com.garnoza.shervintv

/**
 * Gives the key function both the position and the item. An index outside items throws.
 */
class IndexedItemKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
