package com.garnoza.shervintv.data

/** On-demand entries of the picked [provider] plus the live channels that
 *  belong to the picked [live] provider. */
internal fun filterCatalogue(
    items: List<ContentItem>,
    provider: OnDemandProvider,
    live: LiveProvider,
): List<ContentItem> = items.filter {
    // Live items are matched through LiveProvider.of, not by providerId.
    if (it.type == ContentType.LIVE) LiveProvider.of(it) == live
    else it.providerId == provider.id
}
