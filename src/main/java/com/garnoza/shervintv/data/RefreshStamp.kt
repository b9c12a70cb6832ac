package com.garnoza.shervintv.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey

// Marks [provider] as freshly refreshed now. Namakade also writes the flat
// "last_refresh" key.
fun MutablePreferences.refreshStamp(
    provider: OnDemandProvider,
) {
    // One timestamp is read once so the per-provider key and the flat key always match.
    val now = System.currentTimeMillis()
    set(
        key = longPreferencesKey("last_refresh_" + provider.id),
        value = now,
    )
    if (provider == OnDemandProvider.NAMAKADE) {
        set(key = longPreferencesKey("last_refresh"), value = now)
    }
}
