/*
 * Shows the page for the title selected in MainViewModel: poster on the left, and on the right a
 * lazy column of facts, action buttons, a status line and rows of seasons, episodes or live
 * sources. DetailScreen collects the view model's flows, wraps its actions in callable objects and
 * runs the body through detailScreenRestart, which calls a composable lambda directly with the
 * current composer. DetailBody holds the selected season and live source in int state and builds
 * LazyListScope blocks, which detailColumnContent stacks in a fixed order. FocusRequesters for
 * play, season, first episode and first source are shared between those blocks, and the small
 * handler functions at the end point up, down and left moves at them.
 */
package com.garnoza.shervintv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.ContentType
import com.garnoza.shervintv.data.Episode
import com.garnoza.shervintv.data.EpisodeNumberComparator
import com.garnoza.shervintv.data.PlaybackSource
import com.garnoza.shervintv.data.Season
import com.garnoza.shervintv.data.SeasonNumberComparator
import com.garnoza.shervintv.ui.categoryLabel
import com.garnoza.shervintv.ui.faNumber

/** The page of MainViewModel.selected; back closes it. */
@Composable
fun DetailScreen(viewModel: MainViewModel) {
    // Returns at once when nothing is selected, so the screen draws nothing and installs no back
    // handler.
    val item = viewModel.selected.collectAsState().value ?: return
    val seasons by viewModel.seasons.collectAsState()
    val liveSources by viewModel.liveSources.collectAsState()
    val loading by viewModel.detailLoading.collectAsState()
    val failed by viewModel.detailFailed.collectAsState()
    val favoriteIds by viewModel.favoriteIds.collectAsState()
    // Remembered so BackHandler and the close button get the same callback; while this screen is
    // composed, system back closes the page.
    val close = remember(viewModel) { CloseRef(viewModel) }
    BackHandler(onBack = close)
    // The favourite flag comes from checking the id against favoriteIds, and resume is a new
    // lambda on each composition; the trailing zeros and the 0 after currentComposer carry no
    // flags.
    DetailScreenRestart(
        item, seasons, liveSources, loading, close, PlayRef(viewModel), PlayEpisodeRef(viewModel),
        ToggleFavoriteRef(viewModel), PlaySourceRef(viewModel), item.id in favoriteIds, failed,
        { viewModel.resume(item) }, 0, 0
    )(currentComposer, 0)
}

/** Runs the detail body with the composer it is handed. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun detailScreenRestart(
    item: ContentItem, seasons: List<Season>, liveSources: List<PlaybackSource>, loading: Boolean, close: () -> Unit,
    play: (ContentItem, String) -> Unit, playEpisode: (ContentItem, Episode) -> Unit, toggleFavorite: (ContentItem) -> Unit,
    playSource: (ContentItem, PlaybackSource) -> Unit, favorite: Boolean, failed: Boolean, resume: () -> Unit,
    flags: Int, defaultMask: Int, composer: Composer, changed: Int,
): Any? {
    // flags or changed merges the two bit sets; DetailScreen passes 0 for both, so the lambda
    // receives 0.
    val screen: @Composable () -> Unit = {
        DetailBody(item, seasons, liveSources, loading, close, play, playEpisode, toggleFavorite, playSource, favorite, failed, resume)
    }
    // A composable lambda is called with the composer and the changed flags as its last arguments.
    return (screen as (Composer, Int) -> Unit)(composer, flags or changed)
}

/** The detail body: artwork beside the column that detailColumnContent fills; play takes the focus. */
@Composable
private fun DetailBody(
    item: ContentItem, seasons: List<Season>, liveSources: List<PlaybackSource>, loading: Boolean,
    close: () -> Unit, play: (ContentItem, String) -> Unit, playEpisode: (ContentItem, Episode) -> Unit,
    toggleFavorite: (ContentItem) -> Unit, playSource: (ContentItem, PlaybackSource) -> Unit,
    favorite: Boolean, failed: Boolean, resume: () -> Unit,
) {
    // The four requesters are remembered without keys, so they live as long as this body stays
    // composed and are shared by the action, season, episode and source items.
    val playFocus = remember { FocusRequester() }
    val seasonFocus = remember { FocusRequester() }
    val firstEpisodeFocus = remember { FocusRequester() }
    val firstSourceFocus = remember { FocusRequester() }
    val sortedSeasons = remember(seasons) { seasons.sortedWith(SeasonNumberComparator()) }
    // Resets to the first season after SeasonNumberComparator whenever the seasons list changes,
    // or to 0 when there are none.
    val selectedSeason = remember(seasons) { mutableIntStateOf(sortedSeasons.firstOrNull()?.number ?: 0) }
    // Looks up the selected season's episodes, or gives an empty list when no season has that
    // number; sorting runs on each composition.
    val episodes = sortedSeasons.firstOrNull { it.number == selectedSeason.intValue }?.episodes.orEmpty()
        .sortedWith(EpisodeNumberComparator())
    // Resets to the first source whenever the live source list changes.
    val selectedLiveSource = remember(liveSources) { mutableIntStateOf(0) }
    // One colour set shared by the play, favourite and close buttons.
    val colors = ButtonDefaults.colors(containerColor = Surface, contentColor = Color.White, focusedContainerColor = Cyan, focusedContentColor = Ink)
    // A channel plays the chosen live source, or resolves its page when it lists none.
    val onPlay = if (item.type == ContentType.LIVE) {
        { liveSources.getOrNull(selectedLiveSource.intValue)?.let { playSource(item, it) } ?: play(item, item.pageUrl) }
    } else resume
    // Three fixed actions, with play first so that it receives the initial focus.
    val actions: LazyListScope.() -> Unit = {
        item {
            // Taken once the button is laid out, which a lazy row does after the screen composes.
            LaunchedEffect(item.id) { playFocus.requestFocus() }
            // Play is the only action bound to a requester, so the season, episode and source
            // items can send focus back to it.
            Button(onClick = onPlay, modifier = Modifier.focusRequester(playFocus), colors = colors) {
                Icon(Icons.Filled.PlayArrow, null)
                Text("پخش")
            }
        }
        item {
            // The icon and label follow the favourite flag passed in; the toggle itself goes
            // through the view model.
            Button(onClick = { toggleFavorite(item) }, colors = colors) {
                Icon(if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null)
                Text(if (favorite) "حذف از فهرست من" else "افزودن به فهرست من")
            }
        }
        item {
            Button(onClick = close, colors = colors) {
                Icon(Icons.Filled.Close, null)
                Text("بستن")
            }
        }
    }
    // These item contents are rebuilt on each composition, so they always see the current episodes
    // and selected indexes.
    val seasonContent = SeasonItemContent(sortedSeasons, seasonFocus, episodes, selectedSeason, playFocus, firstEpisodeFocus)
    val episodeContent = EpisodeItemContent(episodes, playEpisode, item, firstEpisodeFocus, sortedSeasons, seasonFocus, playFocus)
    val sourceContent = LiveSourceItemContent(liveSources, firstSourceFocus, selectedLiveSource, playFocus)
    // Rows use position keys, so a changed list rebinds items by their index.
    val seasonRow: LazyListScope.() -> Unit = { items(sortedSeasons.size) { seasonContent(this, it) } }
    val episodeRow: LazyListScope.() -> Unit = { items(episodes.size) { episodeContent(this, it) } }
    val sourceRow: LazyListScope.() -> Unit = { items(liveSources.size) { sourceContent(this, it) } }
    // Loading takes precedence over failure, and the empty string suppresses the status line.
    val status = when {
        loading -> "در حال دریافت جزئیات…"
        failed -> "جزئیات این عنوان دریافت نشد"
        else -> ""
    }
    Row(Modifier.fillMaxSize().background(Ink).padding(32.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // A fixed 180 by 270dp frame (2:3); without a poster only Surface shows. Unlike the cards,
        // this image gives the title as its description.
        Box(Modifier.size(180.dp, 270.dp).background(Surface)) {
            if (item.posterUrl != null) AsyncImage(item.posterUrl, item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        val content = DetailColumnContent(sortedSeasons, episodes, liveSources, item, actions, seasonRow, episodeRow, sourceRow, status)
        // Everything in the column comes from DetailColumnContent, which passes its fields on to
        // detailColumnContent.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) { content(this) }
    }
}

/**
 * The detail column: title, facts and description, the action row, the status line, then the
 * season, episode and live-source rows of the lists that hold any.
 */
internal fun detailColumnContent(
    seasons: List<Season>, episodes: List<Episode>, liveSources: List<PlaybackSource>, item: ContentItem, actions: LazyListScope.() -> Unit,
    seasonRow: LazyListScope.() -> Unit, episodeRow: LazyListScope.() -> Unit, sourceRow: LazyListScope.() -> Unit, status: String, scope: LazyListScope,
) {
    // The header item: title, a line of facts and at most four lines of description.
    scope.item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(item.title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // listOfNotNull drops missing facts, so a title with only a year and a rating shows
            // two facts joined by a bullet; with none, the line is empty.
            val facts = listOfNotNull(
                item.originalTitle, item.year?.let(::faNumber), item.genre?.let(::categoryLabel), item.runtime,
                item.rating?.let { "★ ${faNumber(it)}" }, item.director, item.channelNumber?.let(::faNumber),
                item.groupTitle?.let(::categoryLabel)
            )
            Text(facts.joinToString("  •  "), color = Color.LightGray, fontSize = 14.sp)
            item.description?.let { Text(it, color = Color.White, fontSize = 14.sp, maxLines = 4, overflow = TextOverflow.Ellipsis) }
        }
    }
    // The action row is always added; the status line and the season, episode and source rows
    // follow only when they have content, in that order.
    detailRow(scope, actions)
    if (status.isNotEmpty()) scope.item { Text(status, color = Color.LightGray) }
    // A channel normally has no seasons or episodes, so only its source row shows; a series shows
    // seasons and episodes.
    if (seasons.isNotEmpty()) detailRow(scope, seasonRow)
    if (episodes.isNotEmpty()) detailRow(scope, episodeRow)
    if (liveSources.isNotEmpty()) detailRow(scope, sourceRow)
}

/**
 * Wraps a LazyListScope block in a horizontal LazyRow that forms a single item of the outer
 * column.
 */
private fun detailRow(scope: LazyListScope, content: LazyListScope.() -> Unit) = scope.item {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

/** One episode: its artwork (or a plain block) beside its number and title. */
@Composable
internal fun EpisodeCard(episode: Episode, onClick: () -> Unit, modifier: Modifier) {
    // A fixed width of 240dp keeps episode cards the same size whatever their titles.
    Button(
        onClick = onClick, modifier = modifier.width(240.dp), scale = ButtonDefaults.scale(focusedScale = 1.07f),
        colors = ButtonDefaults.colors(containerColor = Surface, contentColor = Color.White, focusedContainerColor = Cyan, focusedContentColor = Ink)
    ) {
        Box(Modifier.size(64.dp, 36.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF252833))) {
            // With no artwork the 64 by 36dp block stays a plain colour.
            if (episode.artworkUrl != null) AsyncImage(episode.artworkUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.padding(start = 8.dp)) {
            Text("قسمت ${faNumber(episode.number)}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Titles are cut to one line so that every card keeps the same height.
            Text(episode.title, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
internal fun SeasonLabel(season: Season) = Text("فصل ${faNumber(season.number)}")

/** A source by its place in the list and its stream type. */
@Composable
internal fun SourceLabel(source: PlaybackSource, index: Int) = Text("منبع ${faNumber(index + 1)} · ${source.type.name}")

/**
 * Writing the number makes DetailBody recompose and pick that season's episodes.
 */
internal fun selectSeason(season: Season, selectedSeason: MutableIntState): () -> Unit = { selectedSeason.intValue = season.number }

/**
 * Stores the source's position, which the play button then uses through getOrNull.
 */
internal fun selectLiveSource(index: Int, selectedLiveSource: MutableIntState): () -> Unit = { selectedLiveSource.intValue = index }

/**
 * Binds the item and episode now, so each card's click plays its own episode.
 */
internal fun playEpisodeAction(playEpisode: (ContentItem, Episode) -> Unit, item: ContentItem, episode: Episode): () -> Unit =
    { playEpisode(item, episode) }

/** Up from the first episode goes to the selected season, or to play when there are no seasons. */
internal fun seasonFocusHandler(seasons: List<Season>, seasonFocus: FocusRequester, playFocus: FocusRequester): FocusProperties.() -> Unit =
    { up = if (seasons.isEmpty()) playFocus else seasonFocus }

/** From the selected season, down goes to the first episode (when there is one) and up to play. */
internal fun episodeFocusHandler(playFocus: FocusRequester, episodes: List<Episode>, firstEpisodeFocus: FocusRequester): FocusProperties.() -> Unit =
    {
        up = playFocus
        if (episodes.isNotEmpty()) down = firstEpisodeFocus
    }

/**
 * A left move from the node that uses this goes to play; on the play button itself, that keeps
 * left presses there.
 */
internal fun playFocusLeftHandler(playFocus: FocusRequester): FocusProperties.() -> Unit = { left = playFocus }
