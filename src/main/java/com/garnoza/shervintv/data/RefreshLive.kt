package com.garnoza.shervintv.data

// Replaces one live provider's stored rows with [items].
internal suspend fun CatalogueRepository.refreshLive(
    provider: LiveProvider,
    items: List<ContentItem>,
) {
    // Deleting first drops stale rows that an upsert alone would keep.
    db.catalogue().deleteLiveProvider(provider.id)
    db.catalogue().upsert(items)
}
