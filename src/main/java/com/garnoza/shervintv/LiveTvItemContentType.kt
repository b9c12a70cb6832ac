/*
 * Maps a list index to its element's content type, possibly null.
 */
package com.garnoza.shervintv

internal class LiveTvItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
