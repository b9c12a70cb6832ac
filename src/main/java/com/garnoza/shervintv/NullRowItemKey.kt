/*
 * A key function that returns null for any item it is given.
 */
package com.garnoza.shervintv

private object NullRowItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
