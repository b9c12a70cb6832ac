/*
 * A key function that returns null for every category string.
 */
package com.garnoza.shervintv

object CatalogueCategoryNullKey : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
