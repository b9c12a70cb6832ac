/*
 * Keeps a Room-backed catalogue of on-demand and live items fetched from several providers, and
 * exposes filtered views of it as eagerly started StateFlows driven by DataStore preferences.
 * Refresh paths fetch each non-live content type concurrently, merge episode metadata with stored
 * rows for series and shows, upsert the results in one transaction and record a per-provider
 * last-refresh time. Live refreshes go through a mutex, so overlapping calls run one after
 * another. Details, playback and search pick a provider by item fields or URL; favorites, watch
 * progress and player settings go to the database or DataStore.
 */
package com.garnoza.shervintv.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.room.Room
import androidx.room.withTransaction
import com.garnoza.shervintv.ui.normalizeSearch
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogueRepository(private val context: Context) {
    val db = Room.databaseBuilder(context, GarnozaDatabase::class.java, "garnoza-tv.db")
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
        .build()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other stateIn collectors
     * that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = defaultHttpClient()
    private val namakade = NamakadeProvider(client)
    private val farsiplex = FarsiPlexProvider(client)
    private val parsaTv = ParsaTvProvider(client)
    private val iptvOrg = IptvOrgProvider(client, File(context.filesDir, "live-iptvorg"))
    /**
     * Guards refreshLive, which both refresh and setLiveProvider call, so their network fetches
     * and upserts do not overlap.
     */
    private val liveRefreshMutex = Mutex()

    /**
     * Holds rows from every provider; catalogue, myList and search all filter this list, and
     * Eagerly keeps .value current for synchronous reads.
     */
    private val allCatalogue = db.catalogue().observeAll().stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * Reports NAMAKADE until DataStore emits its first value.
     */
    val selectedProvider = context.dataStore.data
        .map { prefs -> OnDemandProvider.fromId(prefs[CONTENT_PROVIDER]) }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, OnDemandProvider.NAMAKADE)
    val selectedLiveProvider = context.dataStore.data
        .map { prefs -> LiveProvider.fromId(prefs[LIVE_PROVIDER]) }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, LiveProvider.PARSA)
    /**
     * Live rows are matched by the live provider that LiveProvider.of derives from the item; all
     * other rows are matched by providerId.
     */
    val catalogue = combine(allCatalogue, selectedProvider, selectedLiveProvider) { all, provider, liveProvider ->
        all.filter {
            if (it.type == ContentType.LIVE) LiveProvider.of(it) == liveProvider else it.providerId == provider.id
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    val favoriteIds = db.userState().favorites()
        .map { favorites -> favorites.map { it.contentId }.toSet() }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())
    /**
     * Filters allCatalogue rather than catalogue, so favorites from a provider that is not
     * selected still appear.
     */
    val myList = combine(allCatalogue, favoriteIds) { all, ids ->
        all.filter { it.id in ids }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    val watchRecords = db.userState().watchRecords().stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * Not converted with stateIn, so it is a cold flow; the key includes the provider id, and 0
     * means the provider has never stamped a refresh.
     */
    val lastRefresh = combine(context.dataStore.data, selectedProvider) { prefs, provider ->
        prefs[longPreferencesKey("last_refresh_${provider.id}")] ?: 0L
    }
    /**
     * An unset preference counts as enabled.
     */
    val subtitlesEnabled = context.dataStore.data
        .map { prefs -> prefs[SUBTITLES_ENABLED] ?: true }
        .stateIn(scope, SharingStarted.Eagerly, true)
    val autoplayNextEpisode = context.dataStore.data
        .map { prefs -> prefs[AUTOPLAY_NEXT_EPISODE] ?: true }
        .stateIn(scope, SharingStarted.Eagerly, true)

    /**
     * Reads preferences straight from DataStore, not from the StateFlows, so it uses the stored
     * values at call time. Each per-type fetch swallows its own error as an empty list; only
     * failures outside those blocks, such as the database or DataStore write, make the Result a
     * failure.
     */
    suspend fun refresh(): Result<Int> = runCatching {
        val prefs = context.dataStore.data.first()
        val provider = OnDemandProvider.fromId(prefs[CONTENT_PROVIDER])
        val liveProvider = LiveProvider.fromId(prefs[LIVE_PROVIDER])
        val onDemand = if (provider == OnDemandProvider.FARSIPLEX) farsiplex else namakade
        // Live channels refresh alongside the on-demand types; their count is added to the total.
        val (fetched, liveCount) = coroutineScope {
            // Started before the on-demand fetches so the live fetch runs in parallel with them.
            val live = async { refreshLive(liveProvider) }
            val onDemandResults = ContentType.entries.filter { it != ContentType.LIVE }.map { type ->
                async {
                    Triple(type, provider.id, runCatching { onDemand.catalogue(type) }.getOrElse { emptyList() })
                }
            }
            onDemandResults.awaitAll() to live.await()
        }
        // Empty results are dropped so a failed type leaves its stored rows untouched. Example:
        // movies fail, series return 30 items and live returns 100, so the result is 130.
        val refreshed = fetched
            .filter { it.third.isNotEmpty() }
            .map { (type, provider, items) -> Triple(type, provider, mergeEpisodeMetadata(type, provider, items)) }
        if (refreshed.isNotEmpty()) {
            db.withTransaction { refreshed.forEach { db.catalogue().upsert(it.third) } }
            // Every triple is built with provider.id, so this holds whenever refreshed is
            // non-empty.
            if (refreshed.any { it.second == provider.id }) {
                context.dataStore.edit {
                    it[longPreferencesKey("last_refresh_${provider.id}")] = System.currentTimeMillis()
                }
            }
        }
        refreshed.sumOf { it.third.size } + liveCount
    }

    /**
     * The preference is written first so the catalogue flow switches its filter before the fetch
     * finishes; the fetched count is discarded.
     */
    suspend fun setContentProvider(provider: OnDemandProvider) {
        context.dataStore.edit { it[CONTENT_PROVIDER] = provider.id }
        refreshOnDemand(provider)
    }

    /**
     * Returns how many live items were fetched, which is 0 when the fetch fails or comes back
     * empty.
     */
    suspend fun setLiveProvider(provider: LiveProvider): Int {
        context.dataStore.edit { it[LIVE_PROVIDER] = provider.id }
        return refreshLive(provider)
    }

    /**
     * The lock is held across both the network fetch and the database write.
     */
    internal suspend fun refreshLive(provider: LiveProvider): Int = liveRefreshMutex.withLock {
        val source = if (provider == LiveProvider.IPTV_ORG) iptvOrg else parsaTv
        val items = runCatching { source.catalogue(ContentType.LIVE) }.getOrElse { emptyList() }
        if (items.isNotEmpty()) {
            db.withTransaction { db.catalogue().upsert(items) }
        }
        items.size
    }

    /**
     * Mirrors the on-demand half of refresh without the live fetch; the timestamp is written
     * whenever any type returned items.
     */
    private suspend fun refreshOnDemand(provider: OnDemandProvider): Int {
        val source = if (provider == OnDemandProvider.FARSIPLEX) farsiplex else namakade
        val fetched = coroutineScope {
            ContentType.entries.filter { it != ContentType.LIVE }.map { type ->
                async { type to runCatching { source.catalogue(type) }.getOrElse { emptyList() } }
            }.awaitAll()
        }
            .filter { it.second.isNotEmpty() }
            .map { (type, items) -> type to mergeEpisodeMetadata(type, provider.id, items) }
        if (fetched.isNotEmpty()) {
            db.withTransaction { fetched.forEach { db.catalogue().upsert(it.second) } }
            context.dataStore.edit {
                it[longPreferencesKey("last_refresh_${provider.id}")] = System.currentTimeMillis()
            }
        }
        return fetched.sumOf { it.second.size }
    }

    /**
     * Picks the source from type and provider, then upserts the enriched item so the cached row
     * reflects the details; seasons are returned but not stored. Errors from the source propagate
     * to the caller.
     */
    suspend fun details(item: ContentItem): Pair<ContentItem, List<Season>> {
        val source = when {
            item.type == ContentType.LIVE && LiveProvider.of(item) == LiveProvider.IPTV_ORG -> iptvOrg
            item.type == ContentType.LIVE -> parsaTv
            item.providerId == OnDemandProvider.FARSIPLEX.id -> farsiplex
            else -> namakade
        }
        val result = source.details(item)
        db.catalogue().upsert(listOf(result.first))
        return result
    }

    /**
     * The URL alone chooses the provider: the iptvorg scheme first, then host substrings, and
     * anything unmatched goes to namakade.
     */
    suspend fun playback(url: String) = when {
        url.startsWith("iptvorg://") -> iptvOrg
        url.contains("parsatv.com", ignoreCase = true) -> parsaTv
        url.contains("farsiplex.com", ignoreCase = true) -> farsiplex
        else -> namakade
    }.playback(url)

    /**
     * Returns empty for queries under 2 characters after trimming. Combines an in-memory match on
     * normalized titles with the database search on the trimmed query, deduplicates by id and
     * keeps only the selected providers.
     */
    suspend fun search(query: String): List<ContentItem> {
        val trimmed = query.trim()
        if (trimmed.length < 2) return emptyList()
        val onDemandProvider = selectedProvider.value
        val liveProvider = selectedLiveProvider.value
        val normalizedQuery = trimmed.normalizeSearch()
        val cached = allCatalogue.value.filter {
            it.title.normalizeSearch().contains(normalizedQuery) ||
                it.originalTitle.orEmpty().normalizeSearch().contains(normalizedQuery)
        }
        val indexed = db.catalogue().search(trimmed)
        val local = (cached + indexed).distinctBy { it.id }.filter {
            if (it.type == ContentType.LIVE) LiveProvider.of(it) == liveProvider else it.providerId == onDemandProvider.id
        }
        // Only Namakade gets a remote search; remote results come first, so distinctBy keeps the
        // remote copy when ids collide.
        if (onDemandProvider != OnDemandProvider.NAMAKADE) return local
        val remote = runCatching { namakade.search(trimmed) }.getOrElse { emptyList() }
        return (remote + local).distinctBy { it.id }
    }

    /**
     * Uses the provider selected at call time.
     */
    suspend fun recommendationItems() = db.catalogue().recommendations(selectedProvider.value.id)

    suspend fun toggleFavorite(id: String) {
        // Decides from the favoriteIds snapshot, which reflects a database change only after the
        // flow has emitted it.
        if (id in favoriteIds.value) db.userState().removeFavorite(id)
        else db.userState().addFavorite(Favorite(id))
    }

    suspend fun setSubtitlesEnabled(enabled: Boolean) {
        context.dataStore.edit { it[SUBTITLES_ENABLED] = enabled }
    }

    suspend fun setAutoplayNextEpisode(enabled: Boolean) {
        context.dataStore.edit { it[AUTOPLAY_NEXT_EPISODE] = enabled }
    }

    suspend fun saveWatchProgress(
        contentId: String,
        playbackId: String?,
        episodePageUrl: String?,
        season: Int?,
        episodeNumber: Int?,
        positionMs: Long,
        durationMs: Long
    ) {
        // Negative positions are ignored and nothing is written.
        if (positionMs < 0) return
        // Playback counts as complete at 92 percent or more. Example: 5,520,000 of 6,000,000 ms
        // gives 0.92, so the record is complete and saves 6,000,000. A duration of 0 or less is
        // never complete.
        val complete = durationMs > 0 && positionMs.toDouble() / durationMs >= 0.92
        val saved = if (complete) durationMs else positionMs.coerceAtLeast(0L)
        val watchedAt = System.currentTimeMillis()
        // playbackId falls back to contentId, and an unknown duration is stored as 0.
        db.userState().setWatchRecord(
            WatchRecord(
                playbackId ?: contentId,
                contentId,
                episodePageUrl,
                season,
                episodeNumber,
                saved,
                durationMs.takeIf { it > 0 } ?: 0L,
                watchedAt,
                complete
            )
        )
        // Writes the same position, duration, time and completion flag per content item and
        // episode page.
        db.userState().setProgress(
            ViewingProgress(contentId, episodePageUrl, saved, durationMs.takeIf { it > 0 } ?: 0L, watchedAt, complete)
        )
    }

    /**
     * Only series and shows are merged; other types are returned unchanged.
     */
    private suspend fun mergeEpisodeMetadata(
        type: ContentType,
        providerId: String,
        incoming: List<ContentItem>
    ): List<ContentItem> {
        if (type != ContentType.SERIES && type != ContentType.SHOW) return incoming
        val previousByProvider = db.catalogue().getProviderType(type, providerId)
            .associateBy { it.id }
        val now = System.currentTimeMillis()
        return incoming.map { item ->
            val previous = previousByProvider[item.id]
            // The takeIf binds only to episodeCount, so episodeCount stands in for a missing
            // latestEpisodeNumber only for Namakade.
            val prevEpisode = previous?.latestEpisodeNumber ?: previous?.episodeCount
                ?.takeIf { providerId == OnDemandProvider.NAMAKADE.id }
            val newEpisode = item.latestEpisodeNumber ?: item.episodeCount
                ?.takeIf { providerId == OnDemandProvider.NAMAKADE.id }
            val prevSeason = previous?.latestSeason
            val newSeason = item.latestSeason
            // When both sides have seasons, the season is compared first, then the episode.
            // Example: stored S2E10 and incoming S3E1 gives true. Without seasons, only episode
            // numbers are compared; a missing episode on either side gives false.
            val hasNewEpisode = when {
                prevEpisode == null || newEpisode == null -> false
                prevSeason != null && newSeason != null -> newSeason > prevSeason ||
                    (newSeason == prevSeason && newEpisode > prevEpisode)
                else -> newEpisode > prevEpisode
            }
            // True only when both episode numbers are known and equal and the seasons match,
            // including both being null.
            val unchanged = prevEpisode != null && newEpisode != null &&
                prevEpisode == newEpisode && prevSeason == newSeason
            // A "new episode" marker is kept for 14 days while the episode counters stay the same.
            val stillNew = previous?.newEpisodeAt
                ?.takeIf { unchanged && now - it < 14L * 24 * 60 * 60 * 1000 }
            // Rating and latest season or episode fall back to stored values when the fetch lacks
            // them. newEpisodeAt becomes now on a new episode, stays unchanged while counters are
            // the same and the marker is under 14 days old (10 days kept, 15 cleared), and is
            // otherwise null.
            item.copy(
                rating = item.rating ?: previous?.rating,
                latestSeason = newSeason ?: previous?.latestSeason,
                latestEpisodeNumber = item.latestEpisodeNumber ?: previous?.latestEpisodeNumber,
                newEpisodeAt = if (hasNewEpisode) now else stillNew
            )
        }
    }
}
