package com.garnoza.shervintv.data

/** Fetches one on-demand [type] from [client], returning `(type,
 *  providerId, items)` for [upsertRefreshed]. A failed fetch yields an
 *  empty list instead of an error. */
internal suspend fun onDemand(
    type: ContentType,
    provider: OnDemandProvider,
    client: ContentProvider,
): Triple<ContentType, String, List<ContentItem>> {
    // A throwing fetch yields an empty list, which still clears that type's rows on upsert.
    val items = runCatching { client.catalogue(type) }.getOrDefault(emptyList())
    return Triple(type, provider.id, items)
}
