/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.garnoza.shervintv

internal object LiveTvCategoryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
