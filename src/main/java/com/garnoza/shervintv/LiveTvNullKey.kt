package com.garnoza.shervintv

/**
 * Ignores its argument and returns null for every item.
 */
internal object LiveTvNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
