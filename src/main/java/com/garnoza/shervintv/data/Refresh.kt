package com.garnoza.shervintv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Concurrently fetches the picked provider's supported on-demand types
 *  (via [client]) and refreshes the picked [live] provider. Returns the
 *  on-demand results paired with the live refresh's result. */
internal suspend fun CoroutineScope.refresh(
    provider: OnDemandProvider,
    repository: CatalogueRepository,
    live: LiveProvider,
    client: ContentProvider,
): Pair<List<Triple<ContentType, String, List<ContentItem>>>, Int> {
    // Started before the on-demand fetches so the live refresh overlaps them; its result is
    // awaited only after all of them finish.
    val liveJob = async { liveTask(repository, live) }
    val refreshed = provider.supportedTypes
        .map { type -> async { onDemand(type, provider, client) } }
        .awaitAll()
    return refreshed to liveJob.await()
}
