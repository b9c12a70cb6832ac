package com.garnoza.shervintv

/**
 * Turns a list index into the key of that item. An index outside items throws.
 */
class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
