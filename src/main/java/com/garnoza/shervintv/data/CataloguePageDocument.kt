/*
 * Fetches one numbered catalogue page, waiting for a permit from the shared gate so concurrent
 * loads stay limited.
 */
package com.garnoza.shervintv.data

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.jsoup.nodes.Document

internal suspend fun cataloguePageDocument(
    gate: Semaphore,
    provider: FarsiPlexProvider,
    sectionUrl: String,
    page: Int
): Document = gate.withPermit { provider.document(FarsiPlexProvider.BASE + sectionUrl + "page/" + page + "/") }
