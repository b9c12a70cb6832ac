package com.garnoza.shervintv.data

// A failed fetch yields an empty list for its type instead of throwing.
internal suspend fun ContentProvider.fetchProviderTypes(
    type: ContentType,
): Pair<ContentType, List<ContentItem>> = type to runCatching { catalogue(type) }.getOrElse { emptyList() }
