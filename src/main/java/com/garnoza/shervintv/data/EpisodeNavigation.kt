/*
 * Helpers over an ordered episode list: locate an episode, take the next one, and build a playback
 * key.
 */
package com.garnoza.shervintv.data

/**
 * A null season or number matches anything, so only the URL must agree; the first hit wins.
 */
fun List<Episode>.findEpisode(
    url: String,
    season: Int? = null,
    number: Int? = null,
): Episode? = firstOrNull {
    it.pageUrl == url &&
        (season == null || it.season == season) &&
        (number == null || it.number == number)
}

fun List<Episode>.followingEpisode(current: Episode?): Episode? {
    val episode = current ?: return null
    val index = indexOfFirst {
        it.pageUrl == episode.pageUrl && it.season == episode.season && it.number == episode.number
    }
    // The list's own order decides what follows; the last episode, or one not found, gives null.
    return if (index >= 0) getOrNull(index + 1) else null
}

fun String.episodePlaybackId(episode: Episode?, episodes: List<Episode>): String {
    if (episode == null) return this

    // Keep the base key unless several episodes share one page; those are
    // distinguished by season and episode number.
    val reusedPage = episodes.count { it.pageUrl == episode.pageUrl } > 1
    return if (reusedPage) "$this:season:${episode.season}:episode:${episode.number}" else this
}
