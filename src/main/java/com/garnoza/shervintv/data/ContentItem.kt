package com.garnoza.shervintv.data

/**
 * updatedAt defaults to construction time, so otherwise identical items built at different moments
 * are not equal. sourceContentId defaults to id.
 */
data class ContentItem(
    val id: String,
    val type: ContentType,
    val title: String,
    val originalTitle: String? = null,
    val pageUrl: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val description: String? = null,
    val year: String? = null,
    val genre: String? = null,
    val director: String? = null,
    val runtime: String? = null,
    val episodeCount: Int? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val providerId: String = com.garnoza.shervintv.data.OnDemandProvider.NAMAKADE.id,
    val sourceContentId: String = id,
    val rating: String? = null,
    val latestSeason: Int? = null,
    val latestEpisodeNumber: Int? = null,
    val newEpisodeAt: Long? = null,
)
