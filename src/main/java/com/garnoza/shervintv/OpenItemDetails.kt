/*
 * Loads full details for a chosen item in the given scope. For live items it also fetches playback
 * sources in a concurrent child coroutine. Each result is written only while the selection still
 * has the same id, so a slow response for an earlier item cannot overwrite the current one.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.ContentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun MainViewModel.openItemDetails(scope: CoroutineScope, item: ContentItem) {
    scope.launch {
        if (item.type == ContentType.LIVE) {
            launch {
                // A failed source fetch gives an empty list instead of an error.
                val sources = runCatching { repo.playback(item.pageUrl) }.getOrDefault(emptyList())
                if (selected.value?.id == item.id) {
                    liveSources.value = sources
                }
            }
        }

        runCatching { repo.details(item) }
            .onSuccess { (detailed, loadedSeasons) ->
                if (selected.value?.id == item.id) {
                    selected.value = detailed
                    seasons.value = loadedSeasons
                }
            }
            .onFailure {
                if (selected.value?.id == item.id) {
                    detailFailed.value = true
                    message.value = "جزئیات فعلاً در دسترس نیست؛ دوباره تلاش کنید"
                }
            }
        // This flag clears after either success or failure, without waiting for the live-source
        // child to finish.
        if (selected.value?.id == item.id) detailLoading.value = false
    }
}
