package com.garnoza.shervintv

// Content type for indexed items: reads the item, then reports no type.
class IndexedNullKeyLambda<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read keeps the out-of-range failure of the other index lambdas.
        items[index]
        return null
    }
}
