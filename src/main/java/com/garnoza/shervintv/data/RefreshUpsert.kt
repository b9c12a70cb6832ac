package com.garnoza.shervintv.data

/** Replace-then-insert, one pair per (type, provider): the old rows are
 *  deleted first so rows gone upstream don't linger. */
internal suspend fun upsertRefreshed(
    repository: CatalogueRepository,
    refreshed: List<Triple<ContentType, String, List<ContentItem>>>,
) {
    // Delete runs even for an empty list, leaving that type and provider with no rows.
    refreshed.forEach { (type, providerId, items) ->
        repository.db.catalogue().deleteProviderType(type, providerId)
        repository.db.catalogue().upsert(items)
    }
}
