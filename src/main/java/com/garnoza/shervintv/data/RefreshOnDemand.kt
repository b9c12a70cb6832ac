package com.garnoza.shervintv.data

// Re-seeds one provider's catalogue: for each fetched type, its old rows are deleted
// and the freshly fetched ones upserted.
internal suspend fun CatalogueRepository.refreshOnDemand(
    provider: OnDemandProvider,
    refreshed: List<Pair<ContentType, List<ContentItem>>>,
) {
    for ((type, items) in refreshed) {
        // Types missing from [refreshed] keep old rows; an empty list clears that type.
        db.catalogue().deleteProviderType(type, provider.id)
        db.catalogue().upsert(items)
    }
}
