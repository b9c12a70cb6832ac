/*
 * Lays out a horizontal row of destination buttons, each passing its own Destination to
 * onDestination when clicked. The candidates come in a fixed order (movies, series, shows, live),
 * and the list is rebuilt on each composition of the row.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.ContentType

@Composable
internal fun LazyItemScope.HomeDestinationsRow(
    contentItems: List<ContentItem>,
    onDestination: (Destination) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The shows entry is only offered when the catalogue actually contains shows.
        val destinations = listOf(
            Destination.MOVIES,
            Destination.SERIES,
            Destination.SHOWS,
            Destination.LIVE,
        ).filter { it != Destination.SHOWS || contentItems.any { item -> item.type == ContentType.SHOW } }
        // If contentItems has no item of type SHOW, including when it is empty, the row holds
        // three buttons; otherwise it holds four.
        items(destinations) { destination ->
            DestinationButton(destination) { onDestination(destination) }
        }
    }
}
