package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Stores the provider's id string, not the enum, under content_provider.
 */
fun MutablePreferences.setContentProvider(
    provider: OnDemandProvider,
) {
    set(key = stringPreferencesKey("content_provider"), value = provider.id)
}
