/*
 * Shows one line of text: categoryLabel's text for the category, two spaces, then faNumber applied
 * to the count.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.garnoza.shervintv.ui.categoryLabel
import com.garnoza.shervintv.ui.faNumber

private class CategoryButtonLabel(
    private val category: String,
    private val count: Int
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = categoryLabel(category) + "  " + faNumber(count)
        )
    }
}
