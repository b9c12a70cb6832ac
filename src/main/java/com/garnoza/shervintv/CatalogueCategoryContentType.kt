/*
 * Turns a list index into the content type of that category.
 */
package com.garnoza.shervintv

class CatalogueCategoryContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
