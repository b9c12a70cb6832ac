/*
 * A key function that returns null for any item it is given.
 */
package com.garnoza.shervintv

internal object NullGridItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
