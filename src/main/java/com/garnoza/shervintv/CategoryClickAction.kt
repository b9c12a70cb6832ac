/*
 * A no-argument function that hands its stored category to onCategorySelected.
 */
package com.garnoza.shervintv

private class CategoryClickAction(
    private val onCategorySelected: (String) -> Unit,
    private val category: String
) : () -> Unit {
    override fun invoke() {
        onCategorySelected(category)
    }
}
