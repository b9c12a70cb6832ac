/*
 * Builds the top-level browse screens (home, catalogue, live TV, search, my list and settings)
 * from MainViewModel flows and the title list the caller passes in. Most screens first filter the
 * titles by ContentType, then hand rows and grids to lazy layouts whose keys, content types and
 * item bodies come from small callable objects built here. Catalogue category and order and the
 * live category live in rememberSaveable state, so they survive recreation of the screen. Cards
 * request their artwork through an EnsureArtworkRef as they appear, and settings buttons write
 * through view model setters and then show the values the flows report back.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.ContentType
import com.garnoza.shervintv.data.LiveProvider
import com.garnoza.shervintv.data.OnDemandProvider
import com.garnoza.shervintv.ui.CatalogueOrder
import com.garnoza.shervintv.ui.continueWatching
import com.garnoza.shervintv.ui.faNumber
import com.garnoza.shervintv.ui.filterCatalogue
import com.garnoza.shervintv.ui.genres
import com.garnoza.shervintv.ui.serverLabel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Lazy-list key of a title by its id, of a category by its name.
private fun itemKey(item: Any?): Any = (item as? ContentItem)?.id ?: item.toString()

/**
 * Its 32dp horizontal padding matches the rails and grids, so headings line up with the content
 * below them.
 */
@Composable
private fun ScreenTitle(text: String) =
    Text(text, Modifier.padding(horizontal = 32.dp, vertical = 12.dp), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)

/** Home: the destinations row, continue watching and one rail per type, or the empty state. */
@Composable
internal fun HomeScreen(viewModel: MainViewModel, items: List<ContentItem>, open: (ContentItem) -> Unit, onDestination: (Destination) -> Unit) {
    // Collecting both flows makes the home screen recompose whenever watch records or the chosen
    // provider change.
    val records by viewModel.watchRecords.collectAsState()
    val provider by viewModel.selectedProvider.collectAsState()
    // Recomputed only when items or records change, not on every recomposition.
    val continuing = remember(items, records) { continueWatching(items, records) }
    // Remembered per view model, so rails receive the same callback object across recompositions.
    val artworkNeeded = remember(viewModel) { EnsureArtworkRef(viewModel) }
    // Rows appear in a fixed order: destinations, continue watching when any, the empty message
    // when there are no titles, then one rail per type that has titles.
    LazyColumn(contentPadding = PaddingValues(vertical = 16.dp)) {
        item { HomeDestinationsRow(items, onDestination) }
        if (continuing.isNotEmpty()) item { HomeContinueRow(continuing, open) }
        // The destinations row stays visible with no titles, so the user can still reach settings;
        // the message names the current on-demand provider.
        if (items.isEmpty()) item { HomeEmptyItem(serverLabel(provider.label)) }
        // Pairs each type with the destination whose label heads its rail; every pass filters the
        // whole list, and a type with no titles gets no rail at all.
        for ((type, destination) in listOf(ContentType.MOVIE to Destination.MOVIES, ContentType.SERIES to Destination.SERIES, ContentType.SHOW to Destination.SHOWS, ContentType.LIVE to Destination.LIVE)) {
            val data = items.filter { it.type == type }
            if (data.isNotEmpty()) item { HomeRailItem(destination.label, data, open, artworkNeeded) }
        }
    }
}

/** Movies, series or shows: category buttons, the order, the count and the grid. */
@Composable
internal fun CatalogueScreen(title: String, type: ContentType, items: List<ContentItem>, open: (ContentItem) -> Unit, restoreId: String?) {
    // Only titles of this screen's type; recomputed when either the list or the type changes.
    val typed = remember(items, type) { items.filter { it.type == type } }
    // "All" always comes first, followed by the distinct genres in first-seen order: if one title
    // has Drama and Comedy and another has Drama, the list is All, Drama, Comedy.
    val categories = remember(typed) { listOf("All") + typed.flatMap(::genres).distinct() }
    // Kept as a MutableState object rather than a delegate, because CatalogueCategoryContent
    // writes into it directly when a category button is clicked.
    val category = rememberSaveable { mutableStateOf("All") }
    var order by rememberSaveable { mutableStateOf(CatalogueOrder.RECENT) }
    // Recomputed only when the typed list, the category or the order changes.
    val shown = remember(typed, category.value, order) { filterCatalogue(typed, category.value, order) }
    // Shared by the grid and the category buttons, which scroll it back to the top after a new
    // category is chosen.
    val grid = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Remembered on all four inputs, so the category buttons keep the same callable until one of
    // them changes.
    val categoryContent = remember(categories, category, scope, grid) { CatalogueCategoryContent(categories, category, scope, grid) }
    // Rebuilt whenever the shown list, the open callback or restoreId changes.
    val card = remember(shown, open, restoreId) { GridItemCard(shown, open, restoreId) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle(title)
            // Counts the filtered titles rather than the whole type, written with faNumber.
            Text("${faNumber(shown.size)} عنوان", color = Muted, fontSize = 16.sp)
            Row(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per CatalogueOrder entry; the current order is tinted while
                // unfocused, and clicking a button sets it.
                for (choice in CatalogueOrder.entries) {
                    Button(
                        onClick = { order = choice },
                        colors = ButtonDefaults.colors(
                            containerColor = if (order == choice) Cyan.copy(alpha = 0.18f) else Surface,
                            contentColor = if (order == choice) Cyan else Color.White,
                            focusedContainerColor = Cyan,
                            focusedContentColor = Ink,
                        ),
                    ) { Text(choice.label, fontSize = 12.sp) }
                }
            }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 32.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // No key is given, so category buttons are keyed by position; CatalogueCategoryNullKey
            // returns null for every index, so all of them share one content type.
            items(categories.size, contentType = CatalogueCategoryContentType(CatalogueCategoryNullKey, categories)) { categoryContent(this, it) }
        }
        // Fixed 150dp cells, so the number of columns depends on the available width; the state is
        // the same one the category buttons scroll.
        LazyVerticalGrid(GridCells.FixedSize(150.dp), state = grid, contentPadding = PaddingValues(32.dp, 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // itemKey turns each title into its id, so ids must be unique within the shown list.
            items(shown.size, key = GridItemKey(::itemKey, shown), contentType = GridItemContentType(NullGridItemKey, shown)) { card(this, it) }
        }
    }
}

/** Live TV: categories with their counts and the channel grid. */
@Composable
internal fun LiveTvScreen(viewModel: MainViewModel, items: List<ContentItem>, open: (ContentItem) -> Unit) {
    val channels = remember(items) { items.filter { it.type == ContentType.LIVE } }
    // A channel is listed under each of its genres, so one with News and Sport appears in both
    // groups, and one with no genres appears only under All; groupBy keeps keys in first-seen
    // order.
    val grouped = remember(channels) { channels.flatMap { channel -> genres(channel).map { it to channel } }.groupBy({ it.first }, { it.second }) }
    val categories = remember(grouped) { listOf("All") + grouped.keys }
    // When a saved category is no longer among the groups, the lookup below returns null and
    // orEmpty leaves the grid empty.
    var selected by rememberSaveable { mutableStateOf("All") }
    // Not remembered: it is either the channel list itself or a map lookup.
    val shown = if (selected == "All") channels else grouped[selected].orEmpty()
    val artworkNeeded = remember(viewModel) { EnsureArtworkRef(viewModel) }
    Column {
        ScreenTitle(Destination.LIVE.label)
        LazyRow(contentPadding = PaddingValues(horizontal = 32.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // itemKey falls back to toString for strings, so each category button is keyed by its
            // own name.
            items(categories.size, key = LiveTvCategoryKey(::itemKey, categories), contentType = LiveTvItemContentType(LiveTvCategoryNullKey, categories)) {
                // The channels and groups are passed along so the button can show its count; the
                // callback changes which channels the grid shows.
                LiveTvCategoryItem(categories, it, channels, grouped, selected) { category -> selected = category }
            }
        }
        // 190dp cells match the width of a live card.
        LazyVerticalGrid(GridCells.FixedSize(190.dp), contentPadding = PaddingValues(32.dp, 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Each LaunchedEffect is keyed on the channel id, so artwork is requested once per
            // composition of a cell; scrolling a cell away and back requests it again.
            items(shown.size, key = LiveTvChannelKey(::itemKey, shown), contentType = LiveTvItemContentType(LiveTvChannelNullKey, shown)) { index ->
                LaunchedEffect(shown[index].id) { artworkNeeded(shown[index]) }
                Card(shown[index], open)
            }
        }
    }
}

/** Search: the query field and the results grid; fewer than two characters search nothing. */
@Composable
internal fun SearchScreen(viewModel: MainViewModel, open: (ContentItem) -> Unit) {
    val state by viewModel.searchState.collectAsState()
    // Used as the text field's change callback, remembered so the field always gets the same
    // object.
    val search = remember(viewModel) { SearchRef(viewModel) }
    val results = state.results
    Column {
        ScreenTitle(Destination.SEARCH.label)
        // The field shows state.query, so every keystroke goes through the view model and comes
        // back on searchState; the field shows only what the view model stores.
        BasicTextField(
            state.query, search,
            Modifier.padding(horizontal = 32.dp).fillMaxWidth().background(Surface, RoundedCornerShape(10.dp)).padding(14.dp),
            textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
            cursorBrush = SolidColor(Cyan),
            singleLine = true,
        )
        // The checks run in order: a trimmed query under two characters shows the prompt even
        // while results or loading are set, so "a " counts as one character; loading comes before
        // an empty result.
        when {
            state.query.trim().length < 2 -> EmptyState("نام فیلم، سریال یا شبکه را بنویس", "دست‌کم دو حرف")
            state.isLoading -> EmptyState("در حال جست‌وجو…", state.query)
            results.isEmpty() -> EmptyState("چیزی پیدا نشد", state.query)
            else -> LazyVerticalGrid(GridCells.FixedSize(150.dp), contentPadding = PaddingValues(32.dp, 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Built inside the grid's content block and not remembered, so it is created again
                // each time that block runs.
                val content = SearchItemsContent(results, open)
                // Titles are keyed by id, so results must hold no duplicate ids.
                items(results.size, key = SearchItemsKey(::itemKey, results), contentType = SearchItemsContentType(SearchItemsDefaultKey, results)) { content(this, it) }
            }
        }
    }
}

/** My list: the favourites, or the empty state. */
@Composable
internal fun MyListScreen(viewModel: MainViewModel, open: (ContentItem) -> Unit, restoreId: String?) {
    val favourites by viewModel.myList.collectAsState()
    // Rebuilt when the favourites, the open callback or restoreId changes.
    val card = remember(favourites, open, restoreId) { GridItemCard(favourites, open, restoreId) }
    Column {
        ScreenTitle(Destination.LIST.label)
        // The message is placed above the grid rather than instead of it; the grid is still
        // composed, with no items.
        if (favourites.isEmpty()) EmptyState("فهرست شما خالی است", "عنوان‌ها را از صفحهٔ هر عنوان به فهرست اضافه کن")
        LazyVerticalGrid(GridCells.FixedSize(150.dp), contentPadding = PaddingValues(32.dp, 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Favourites are keyed by id, as in the catalogue grid.
            items(favourites.size, key = GridItemKey(::itemKey, favourites), contentType = GridItemContentType(NullGridItemKey, favourites)) { card(this, it) }
        }
    }
}

@Composable
private fun SettingRow(label: String, content: @Composable () -> Unit) {
    // The label comes first, and the controls follow it spaced 12dp apart.
    Row(Modifier.padding(horizontal = 32.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Muted, fontSize = 17.sp)
        content()
    }
}

/** Settings: the on-demand and live sources, subtitles, autoplay next and the last refresh time. */
@Composable
internal fun SettingsScreen(viewModel: MainViewModel) {
    // Both providers are kept as State objects rather than delegates, because the choice contents
    // receive the State and read its value.
    val provider = viewModel.selectedProvider.collectAsState()
    val liveProvider = viewModel.selectedLiveProvider.collectAsState()
    val subtitles by viewModel.subtitlesEnabled.collectAsState()
    val autoplay by viewModel.autoplayNextEpisode.collectAsState()
    val lastRefresh by viewModel.lastRefresh.collectAsState()
    Column {
        ScreenTitle(Destination.SETTINGS.label)
        SettingRow("سرور فیلم و سریال") {
            // One button per provider; clicking asks the view model to switch, and the highlight
            // follows the collected value.
            for (choice in OnDemandProvider.entries) Button(onClick = { viewModel.selectProvider(choice) }) { OnDemandChoiceContent(choice, provider)(this) }
        }
        SettingRow("سرور پخش زنده") {
            for (choice in LiveProvider.entries) Button(onClick = { viewModel.selectLiveProvider(choice) }) { LiveChoiceContent(choice, liveProvider)(this) }
        }
        SettingRow("زیرنویس") {
            // Each click sends the inverse of the collected value, and the label shows the current
            // state.
            Button(onClick = { viewModel.setSubtitlesEnabled(!subtitles) }) { SettingActionContent(null, if (subtitles) "روشن" else "خاموش")(this) }
        }
        SettingRow("پخش خودکار قسمت بعد") {
            Button(onClick = { viewModel.setAutoplayNextEpisode(!autoplay) }) { SettingActionContent(Icons.Default.SkipNext, if (autoplay) "روشن" else "خاموش")(this) }
        }
        SettingRow("آخرین به‌روزرسانی آرشیو") {
            // Zero means no refresh has happened yet. Locale.US fixes the digits before faNumber
            // rewrites them, and SimpleDateFormat uses the device's default time zone.
            Text(if (lastRefresh == 0L) "هنوز انجام نشده" else faNumber(SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(lastRefresh))), color = Color.White, fontSize = 17.sp)
        }
    }
}
