/*
 * Wraps Rail as a lazy list item, passing the title, items and both callbacks through unchanged.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garnoza.shervintv.data.ContentItem

@Composable
internal fun LazyItemScope.HomeRailItem(
    title: String,
    data: List<ContentItem>,
    open: (ContentItem) -> Unit,
    artworkNeeded: (ContentItem) -> Unit,
) {
    Rail(title, data, open, artworkNeeded)
}
