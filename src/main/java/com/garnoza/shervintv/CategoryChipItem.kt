/*
 * Draws one category button in a lazy list. The index picks a category from items, and the count
 * shown next to its label comes from contentItems. Clicking reports that category through
 * onCategorySelected. For any category other than "All", the count is rebuilt on each composition
 * by running belongs against every content item.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.ui.categoryLabel
import com.garnoza.shervintv.ui.faNumber

private class CategoryChipItem(
    private val items: List<String>,
    private val contentItems: List<ContentItem>,
    private val selectedCategory: String,
    private val onCategorySelected: (String) -> Unit,
    private val belongs: (ContentItem, String) -> Boolean
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must equal items.size.
        val category = items[index]
        // "All" counts every item; other categories count only the items that belong to them.
        val count = if (category == "All") {
            contentItems.size
        } else {
            contentItems.count { item -> belongs(item, category) }
        }

        // Only the selected category gets the 0xFF245166 container. On focus, every chip switches
        // to a Cyan container with Ink text.
        Button(
            onClick = { onCategorySelected(category) },
            scale = ButtonDefaults.scale(focusedScale = 1.06f),
            colors = ButtonDefaults.colors(
                containerColor = Color(if (category == selectedCategory) 0xFF245166 else 0xFF252833),
                contentColor = Color.White,
                focusedContentColor = Ink,
                focusedContainerColor = Cyan
            )
        ) {
            // With 12 items in total, the "All" chip shows categoryLabel("All"), two spaces, then
            // faNumber(12).
            Text(text = categoryLabel(category) + "  " + faNumber(count))
        }
    }
}
