/*
 * Renders a titled rail from items paired with watch records; the records are dropped, so Rail
 * sees only the content items, in the given order.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.WatchRecord

@Composable
internal fun LazyItemScope.HomeContinueRow(
    continuing: List<Pair<ContentItem, WatchRecord>>,
    open: (ContentItem) -> Unit,
) {
    Rail("ادامه\u0654 تماشا", continuing.map { (item) -> item }, open)
}
