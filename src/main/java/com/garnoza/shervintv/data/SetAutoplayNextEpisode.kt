package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

/**
 * Overwrites any earlier value stored under the autoplay_next_episode key.
 */
fun MutablePreferences.setAutoplayNextEpisode(enabled: Boolean) {
    set(
        key = booleanPreferencesKey("autoplay_next_episode"),
        value = enabled,
    )
}
