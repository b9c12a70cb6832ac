/*
 * Item key function that ignores its argument and yields null for every item.
 */
package com.garnoza.shervintv

internal object SearchItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
