/*
 * Collects all pages of a catalogue section: the given first page plus concurrently fetched later
 * pages.
 */
package com.garnoza.shervintv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import org.jsoup.nodes.Document

internal suspend fun CoroutineScope.catalogueDocuments(
    first: Document,
    pageCount: Int,
    provider: FarsiPlexProvider,
    sectionUrl: String
): List<Document> {
    // At most two further pages are fetched at the same time.
    val gate = Semaphore(2)
    // Results keep page order; a pageCount of 1 or less makes the range empty, so only first is
    // returned.
    return listOf(first) + (2..pageCount).map { page ->
        async { cataloguePageDocument(gate, provider, sectionUrl, page) }
    }.awaitAll()
}
