package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Stores only provider.id as a string under the live_provider key.
 */
fun MutablePreferences.setLiveProvider(
    provider: LiveProvider,
) {
    set(key = stringPreferencesKey("live_provider"), value = provider.id)
}
