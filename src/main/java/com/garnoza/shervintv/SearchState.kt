/*
 * Immutable search screen snapshot; defaults describe an idle, empty search.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem

data class SearchState(
    val query: String = "",
    val results: List<ContentItem> = emptyList(),
    val isLoading: Boolean = false
)
