/*
 * Suspends until the grid jumps, without animating, to item zero.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun catalogueScrollTop(state: LazyGridState) { state.scrollToItem(0) }
