/*
 * Bridges the catalogue repository and the TV screens: repository flows are passed through as
 * read-only state, and the class adds its own mutable UI state for search, the open detail view,
 * playback requests and a single status message. User actions launch coroutines in viewModelScope
 * that call the repository and write results back into these flows. Detail loading and search each
 * keep their latest Job, so a newer call cancels the stale one. Playback resolution flattens the
 * known seasons, picks an episode, takes the first playback source, derives a playback id and
 * looks up a saved record to choose the resume position.
 */
package com.garnoza.shervintv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnoza.shervintv.data.CatalogueRepository
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.ContentType
import com.garnoza.shervintv.data.Episode
import com.garnoza.shervintv.data.LiveProvider
import com.garnoza.shervintv.data.OnDemandProvider
import com.garnoza.shervintv.data.PlaybackSource
import com.garnoza.shervintv.data.Season
import com.garnoza.shervintv.data.WatchRecord
import com.garnoza.shervintv.data.episodePlaybackId
import com.garnoza.shervintv.data.findEpisode
import com.garnoza.shervintv.data.followingEpisode
import com.garnoza.shervintv.recommendations.FireTvRecommendations
import com.garnoza.shervintv.ui.continueWatching
import com.garnoza.shervintv.ui.faNumber
import com.garnoza.shervintv.ui.serverLabel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class MainViewModel(
    internal val repo: CatalogueRepository,
    internal val recommendations: FireTvRecommendations
) : ViewModel() {
    /**
     * These flows are exposed exactly as the repository provides them, so every screen observes
     * the same repository state rather than a copy.
     */
    val items: StateFlow<List<ContentItem>> = repo.catalogue
    val favoriteIds: StateFlow<Set<String>> = repo.favoriteIds
    val myList: StateFlow<List<ContentItem>> = repo.myList
    val watchRecords: StateFlow<List<WatchRecord>> = repo.watchRecords
    val subtitlesEnabled: StateFlow<Boolean> = repo.subtitlesEnabled
    val autoplayNextEpisode: StateFlow<Boolean> = repo.autoplayNextEpisode
    val selectedProvider: StateFlow<OnDemandProvider> = repo.selectedProvider
    val selectedLiveProvider: StateFlow<LiveProvider> = repo.selectedLiveProvider
    /**
     * Replaced as a whole by search(), and reset to a fresh SearchState when the live provider
     * changes.
     */
    val searchState = MutableStateFlow(SearchState())
    val detailLoading = MutableStateFlow(false)
    val detailFailed = MutableStateFlow(false)
    val refreshing = MutableStateFlow(false)
    val resolving = MutableStateFlow(false)
    /**
     * One shared status line where null means nothing to show; each action overwrites it, so the
     * last coroutine to write wins.
     */
    val message = MutableStateFlow<String?>(null)

    /**
     * selected, seasons and liveSources describe the open detail view and are cleared together by
     * open() and close(); playInternal reuses seasons only when selected has the same id as the
     * item being played.
     */
    val selected = MutableStateFlow<ContentItem?>(null)
    val seasons = MutableStateFlow<List<Season>>(emptyList())
    val liveSources = MutableStateFlow<List<PlaybackSource>>(emptyList())
    /**
     * A non-null request means playback should be shown; stop() clears it.
     */
    val player = MutableStateFlow<PlayerRequest?>(null)
    private var detailJob: Job? = null
    private var searchJob: Job? = null

    /**
     * Ids whose artwork lookup is running, has succeeded, or failed less than 15 seconds ago; the
     * semaphore below allows at most three concurrent lookups.
     */
    private val artworkRequests = mutableSetOf<String>()
    private val artworkSemaphore = Semaphore(3)
    /**
     * Started eagerly so the value tracks the repository from construction on; it reads 0L until
     * the first emission.
     */
    val lastRefresh: StateFlow<Long> = repo.lastRefresh.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = 0L
    )

    init {
        refresh()
    }

    /**
     * count 0 and a positive count each get their own message, and a failed result gets a fallback
     * message. Recommendations are refreshed only on success, after refreshing has already been
     * reset to false.
     */
    fun refresh() {
        viewModelScope.launch {
            refreshing.value = true
            val result = repo.refresh()
            val count = result.getOrNull()
            message.value = when {
                count == 0 -> "آرشیو ذخیره‌شده نمایش داده می‌شود"
                count != null -> "${faNumber(count)} عنوان تازه‌سازی شد"
                else -> "دریافت آرشیو ممکن نشد؛ نسخهٔ ذخیره‌شده در دسترس است"
            }
            refreshing.value = false
            if (result.isSuccess) refreshRecommendations(this)
        }
    }

    /**
     * Cancelling the previous job first stops a slow load for an earlier item from writing into
     * the state of the newly opened one.
     */
    fun open(item: ContentItem) {
        detailJob?.cancel()
        selected.value = item
        seasons.value = emptyList()
        liveSources.value = emptyList()
        detailLoading.value = true
        detailFailed.value = false
        detailJob = viewModelScope.launch { openItemDetails(this, item) }
    }

    /**
     * detailFailed is left as it was; only open() resets it.
     */
    fun close() {
        detailJob?.cancel()
        selected.value = null
        seasons.value = emptyList()
        liveSources.value = emptyList()
        detailLoading.value = false
    }

    fun play(item: ContentItem, url: String = item.pageUrl) = playInternal(item, url)
    fun playEpisode(item: ContentItem, episode: Episode) =
        playInternal(item, episode.pageUrl, episode.season, episode.number)

    /**
     * The season and episode hints narrow the lookup when several episodes could match the same
     * page URL.
     */
    private fun playInternal(
        item: ContentItem,
        pageUrl: String,
        seasonHint: Int? = null,
        episodeHint: Int? = null
    ) {
        viewModelScope.launch {
            resolving.value = true
            message.value = if (item.type == ContentType.LIVE) "در حال اتصال به پخش زنده…" else "در حال آماده‌سازی ویدیو…"
            val loadedEpisodes = if (selected.value?.id == item.id) {
                // Seasons are sorted, then episodes within each season, and the result is
                // flattened, so season 1 episode 10 comes before season 2 episode 1.
                seasons.value.sortedBy { it.number }.flatMap { season -> season.episodes.sortedBy { it.number } }
            } else emptyList<Episode>()
            // For series and shows with nothing loaded, details are fetched again; any failure
            // yields an empty list instead of aborting playback.
            var episodes = loadedEpisodes.ifEmpty {
                if (item.type == ContentType.SERIES || item.type == ContentType.SHOW) runCatching {
                    repo.details(item).second.sortedBy { it.number }.flatMap { season -> season.episodes.sortedBy { it.number } }
                }.getOrDefault(emptyList()) else emptyList()
            }
            var selectedEpisode = episodes.findEpisode(pageUrl, seasonHint, episodeHint)
            // Opening a series from its main page starts at the first known episode.
            val targetPageUrl = if (pageUrl == item.pageUrl && (item.type == ContentType.SERIES || item.type == ContentType.SHOW)) {
                // A second fetch is tried only when the list is still empty. If no episodes exist
                // at all, targetPageUrl becomes null and the no-source message is shown.
                episodes = episodes.ifEmpty {
                    runCatching { repo.details(item).second.sortedBy { it.number }.flatMap { season -> season.episodes.sortedBy { it.number } } }
                        .getOrDefault(emptyList())
                }
                selectedEpisode = episodes.firstOrNull()
                selectedEpisode?.pageUrl
            } else pageUrl
            // Only the first playback source is used, and a thrown exception is treated the same
            // as having no source.
            val source = targetPageUrl?.let { runCatching { repo.playback(it).firstOrNull() }.getOrNull() }
            if (source != null && targetPageUrl != null) {
                // Movies are keyed by item id, FARSIPLEX by episode id (or the page URL with a
                // prefix), and other providers by the page URL; episodePlaybackId then derives the
                // final id from the chosen episode and the list.
                val watchablePlaybackId = when {
                    item.type == ContentType.MOVIE -> item.id
                    item.providerId == OnDemandProvider.FARSIPLEX.id -> selectedEpisode?.id ?: "farsiplex:$targetPageUrl"
                    else -> targetPageUrl
                }
                val playbackId = watchablePlaybackId.episodePlaybackId(selectedEpisode, episodes)
                // A record is matched by playback id first, then by episode page URL plus season
                // and episode number, so progress saved under a different id can still be found.
                val existingRecord = repo.watchRecords.value.firstOrNull { it.playbackId == playbackId }
                    ?: selectedEpisode?.let { episode ->
                        repo.watchRecords.value.firstOrNull {
                            it.episodePageUrl == episode.pageUrl && it.season == episode.season && it.episodeNumber == episode.number
                        }
                    }
                message.value = null
                val nextEpisode = episodes.followingEpisode(selectedEpisode)
                player.value = PlayerRequest(
                    item = item,
                    source = source,
                    playbackId = playbackId,
                    episodePageUrl = if (item.type == ContentType.SERIES || item.type == ContentType.SHOW) targetPageUrl else null,
                    season = selectedEpisode?.season,
                    episodeNumber = selectedEpisode?.number,
                    resumePositionMs = existingRecord?.takeUnless { it.completed }?.positionMs ?: 0L,
                    nextEpisode = nextEpisode
                )
            } else {
                message.value = "برای این عنوان فعلاً منبع قابل پخشی پیدا نشد"
            }
            resolving.value = false
        }
    }

    /**
     * continueWatching pairs items with their watch records; without a match, playback starts from
     * the item page with no hints.
     */
    fun resume(item: ContentItem) {
        val target = continueWatching(items.value, watchRecords.value).firstOrNull { it.first.id == item.id }?.second
        playInternal(item, target?.episodePageUrl ?: item.pageUrl, target?.season, target?.episodeNumber)
    }

    fun stop() { player.value = null }

    fun playSource(item: ContentItem, source: PlaybackSource) {
        message.value = null
        // The item id doubles as the playback id, and no episode fields are set.
        player.value = PlayerRequest(item, source, item.id)
    }

    fun clearMessage() { message.value = null }

    fun selectLiveProvider(provider: LiveProvider) {
        // Ignored for the current provider or while any refresh is running. Search is reset
        // because the results came from the previous provider.
        if (provider == selectedLiveProvider.value || refreshing.value) return
        searchJob?.cancel()
        searchState.value = SearchState()
        viewModelScope.launch {
            refreshing.value = true
            message.value = "در حال دریافت ${serverLabel(provider.label)}…"
            try {
                val count = repo.setLiveProvider(provider)
                // A count of zero and a thrown exception both show the same fallback message;
                // finally resets refreshing even when the job is cancelled.
                message.value = if (count > 0) {
                    "${faNumber(count)} شبکه آمادهٔ پخش است"
                } else {
                    "سرور پخش زنده در دسترس نیست؛ کانال‌های ذخیره‌شده نمایش داده می‌شوند"
                }
            } catch (_: Exception) {
                message.value = "سرور پخش زنده در دسترس نیست؛ کانال‌های ذخیره‌شده نمایش داده می‌شوند"
            } finally { refreshing.value = false }
        }
    }

    fun toggleFavorite(item: ContentItem) { viewModelScope.launch { repo.toggleFavorite(item.id) } }

    fun selectProvider(provider: OnDemandProvider) {
        // Only equality is checked here; unlike the live provider switch, an ongoing refresh does
        // not block this call.
        if (provider == selectedProvider.value) return
        viewModelScope.launch {
            refreshing.value = true
            message.value = "در حال اتصال به ${serverLabel(provider.label)}…"
            val result = runCatching { repo.setContentProvider(provider) }
            if (result.isSuccess) {
                message.value = "آرشیو ${serverLabel(provider.label)} آماده است"
                selectProviderRecommendations(this)
            }
            if (result.isFailure) message.value = "${serverLabel(provider.label)} فعلاً در دسترس نیست"
            refreshing.value = false
        }
    }

    /**
     * Under two trimmed characters only the query is stored. Otherwise a 550 ms debounce runs, and
     * each new keystroke cancels the pending job, so typing "ab" then "abc" within that time
     * searches only "abc".
     */
    fun search(query: String) {
        searchJob?.cancel()
        val cleaned = query.trim()
        if (cleaned.length < 2) { searchState.value = SearchState(query = query); return }
        searchState.value = SearchState(query = query, isLoading = true)
        searchJob = viewModelScope.launch {
            delay(550)
            val results = runCatching { repo.search(cleaned) }.getOrDefault(emptyList())
            // Results are applied only if the raw query is still current; a failed search shows an
            // empty list.
            if (searchState.value.query == query) searchState.value = SearchState(query = query, results = results, isLoading = false)
        }
    }

    fun setSubtitlesEnabled(enabled: Boolean) { viewModelScope.launch { repo.setSubtitlesEnabled(enabled) } }
    fun setAutoplayNextEpisode(enabled: Boolean) { viewModelScope.launch { repo.setAutoplayNextEpisode(enabled) } }

    fun saveProgress(request: PlayerRequest, positionMs: Long, durationMs: Long) {
        // Live streams have no position to resume, so progress is never saved for them.
        if (request.item.type == ContentType.LIVE) return
        viewModelScope.launch {
            repo.saveWatchProgress(
                request.item.id, request.playbackId, request.episodePageUrl,
                request.season, request.episodeNumber, positionMs, durationMs
            )
        }
    }

    fun ensureArtwork(item: ContentItem) {
        // Only live items from providers other than IPTV_ORG that lack a poster need a remote
        // lookup.
        val needsRemoteLookup = item.type == ContentType.LIVE &&
            item.providerId != LiveProvider.IPTV_ORG.id &&
            item.posterUrl == null
        // add returns false for an id already in the set, so each item is looked up at most once
        // at a time, and a successful id stays in the set.
        if (needsRemoteLookup && artworkRequests.add(item.id)) {
            viewModelScope.launch {
                val result = runCatching {
                    artworkSemaphore.withPermit { repo.details(item) }
                }
                // A failed lookup may be retried after a pause.
                if (result.isFailure) {
                    delay(15_000)
                    // Removing the id only after the delay blocks repeated failing lookups for 15
                    // seconds and then allows a retry.
                    artworkRequests.remove(item.id)
                }
            }
        }
    }

}
