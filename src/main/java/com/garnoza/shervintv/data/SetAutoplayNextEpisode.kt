/*
 * Stores the autoplay-next-episode flag in mutable preferences, replacing any earlier value.
 */
package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoplayNextEpisode(enabled: Boolean) {
    set(
        key = AUTOPLAY_NEXT_EPISODE,
        value = enabled,
    )
}
