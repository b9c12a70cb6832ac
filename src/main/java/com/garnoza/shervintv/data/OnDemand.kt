package com.garnoza.shervintv.data

/** Fetches one on-demand [type] from [client], returning `(type,
 *  providerId, items)` for [upsertRefreshed]. A failed fetch throws, so
 *  no empty list stands in for it. */
internal suspend fun onDemand(
    type: ContentType,
    provider: OnDemandProvider,
    client: ContentProvider,
): Triple<ContentType, String, List<ContentItem>> {
    val items = client.catalogue(type)
    return Triple(type, provider.id, items)
}
