/*
 * Turns a list index into the caller-supplied key for that category.
 */
package com.garnoza.shervintv

class CatalogueCategoryKey(private val key: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
