/*
 * Index-based content-type adapter for a String list that forwards items[index] to contentType.
 */
package com.garnoza.shervintv

private class RowItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
