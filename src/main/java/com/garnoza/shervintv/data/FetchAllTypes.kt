package com.garnoza.shervintv.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Fetches every supported type concurrently, one async per type.
internal suspend fun OnDemandProvider.fetchAllTypes(
    endpoint: ContentProvider,
): List<Pair<ContentType, List<ContentItem>>> =
    coroutineScope {
        // Results keep supportedTypes order; per-type failures become empty lists, so siblings
        // aren't cancelled.
        supportedTypes.map { type -> async { endpoint.fetchProviderTypes(type) } }.awaitAll()
    }
