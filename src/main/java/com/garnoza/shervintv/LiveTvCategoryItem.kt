/*
 * Draws one category button whose label is categoryLabel of the category, followed by faNumber of
 * its channel count. The selected category gets a different unfocused container colour, focus
 * switches it to Cyan on Ink, and clicking reports the category string through onCategorySelected.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.garnoza.shervintv.ui.categoryLabel
import com.garnoza.shervintv.ui.faNumber

@Composable
internal fun LazyItemScope.LiveTvCategoryItem(
    items: List<String>,
    index: Int,
    channels: List<*>,
    grouped: Map<String, List<*>>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
) {
    // index must lie within items, since an out-of-range index throws; a category absent from
    // grouped counts as 0.
    val category = items[index]
    // "All" counts every channel; other categories count their own group.
    val count = if (category == "All") channels.size else grouped[category]?.size ?: 0
    // Keying remember on the callback and category keeps one click lambda across recompositions
    // until either changes.
    Button(
        onClick = remember(onCategorySelected, category) { { onCategorySelected(category) } },
        scale = ButtonDefaults.scale(focusedScale = 1.06f),
        colors = ButtonDefaults.colors(
            containerColor = Color(if (category == selectedCategory) 0xFF245166 else 0xFF252833),
            contentColor = Color.White,
            focusedContainerColor = Cyan,
            focusedContentColor = Ink,
        ),
    ) { Text("${categoryLabel(category)}  ${faNumber(count)}") }
}
