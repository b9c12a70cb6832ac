/*
 * Bundles the detail column's seasons, episodes, live sources, item, status and four row-building
 * lambdas into one function object, so a LazyListScope can be handed to it later.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.LazyListScope
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.Episode
import com.garnoza.shervintv.data.PlaybackSource
import com.garnoza.shervintv.data.Season

/**
 * Every field is fixed at construction, so each call of invoke sees the same values.
 */
class DetailColumnContent(
    val seasons: List<Season>,
    val episodes: List<Episode>,
    val liveSources: List<PlaybackSource>,
    val item: ContentItem,
    val actions: LazyListScope.() -> Unit,
    val seasonRow: LazyListScope.() -> Unit,
    val episodeRow: LazyListScope.() -> Unit,
    val sourceRow: LazyListScope.() -> Unit,
    val status: String,
) : (LazyListScope) -> Any? {
    /**
     * The arguments go in a different order from the fields: item follows liveSources, and the
     * scope is passed last.
     */
    override fun invoke(scope: LazyListScope): Any? = detailColumnContent(
        seasons, episodes, liveSources, item, actions, seasonRow, episodeRow, sourceRow, status, scope
    )
}
